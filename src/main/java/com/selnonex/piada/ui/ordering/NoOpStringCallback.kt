/*
 * String callback that ignores its argument, for when no reaction is needed.
 */
package com.selnonex.piada.ui.ordering

internal object NoOpStringCallback : (String) -> Unit {
    override fun invoke(string: String) {
        // do nothing
    }
}
