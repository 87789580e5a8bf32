/*
 * Error callback taking a String message that discards it and does nothing.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal object PhoneUpdateErrorNoOp : (String) -> Unit {
    override fun invoke(p: String) {}
}
