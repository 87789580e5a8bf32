/*
 * Shared nullable-basket callback that does nothing, passed where persisting needs no follow-up.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

/**
 * @suppress
 */
internal object NoOpBasketCallback : (Basket?) -> Unit {
    override fun invoke(it: Basket?) {
        //no-op
    }
}
