/*
 * Forwards the nullable Boolean result unchanged to the wrapped onComplete callback.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal class RetryCompletionCallback(
    private val onComplete: (Boolean?) -> Unit
) : (Boolean?) -> Unit {
    override fun invoke(p: Boolean?) {
        onComplete.invoke(p)
    }
}
