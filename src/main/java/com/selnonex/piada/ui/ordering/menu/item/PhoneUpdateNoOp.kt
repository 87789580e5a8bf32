/*
 * Callback for a nullable User that ignores it and does nothing.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.User

internal object PhoneUpdateNoOp : (User?) -> Unit {
    override fun invoke(p: User?) {}
}
