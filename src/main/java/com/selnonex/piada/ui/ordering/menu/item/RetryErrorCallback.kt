/*
 * Turns any error message into a null result for onComplete.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal class RetryErrorCallback(
    private val onComplete: (Boolean?) -> Unit
) : (String) -> Unit {
    override fun invoke(p: String) {
        onComplete.invoke(null)
    }
}
