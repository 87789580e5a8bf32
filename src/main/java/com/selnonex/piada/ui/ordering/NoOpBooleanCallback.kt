/*
 * Boolean callback that ignores its argument, for when no reaction is needed.
 */
package com.selnonex.piada.ui.ordering

internal object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // do nothing
    }
}
