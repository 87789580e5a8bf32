/*
 * Passes basket error messages unchanged to the wrapped onError handler.
 */
package com.selnonex.piada.data

/**
 * Forward error message (basket).
 */
internal class ForwardBasketErrorCallback(private val onError: (String) -> Unit) :
        (String) -> Unit {
    override fun invoke(it: String) {
        onError(it)
    }
}
