/*
 * Passes an error message straight through, unchanged, to the wrapped onError handler.
 */
package com.selnonex.piada.data

public class SetCurbsidePickupErrorCallback(private val onError: (String) -> Unit) : (String) -> Unit {

    override fun invoke(message: String) {
        onError(message)
    }

}
