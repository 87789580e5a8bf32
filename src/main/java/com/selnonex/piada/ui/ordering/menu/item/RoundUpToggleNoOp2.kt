/*
 * Basket callback that ignores its argument and does nothing.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Basket

internal object RoundUpToggleNoOp2 : (Basket?) -> Unit {
    override fun invoke(p: Basket?) {}
}
