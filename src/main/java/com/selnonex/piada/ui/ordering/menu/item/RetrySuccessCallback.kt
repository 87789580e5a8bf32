/*
 * Maps a Boolean outcome onto onComplete, where true passes true and false becomes null rather
 * than false.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal class RetrySuccessCallback(
    private val onComplete: (Boolean?) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(p: Boolean) {
        if (p) {
            onComplete.invoke(true)
        } else {
            onComplete.invoke(null)
        }
    }
}
