/*
 * Error adapter that ignores the incoming message and always reports a fixed location-not-found
 * text.
 */
package com.selnonex.piada.data

internal class LocationByIdErrorCallback(
    private val onError: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) {
        onError("Could not find location.")
    }
}
