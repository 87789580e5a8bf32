/*
 * Callback taking a String that ignores it and does nothing.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal object CurbsideSubmitNoOp : (String) -> Unit {
    override fun invoke(p: String) {}
}
