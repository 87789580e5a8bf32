/*
 * Error adapter that drops the incoming message and always passes onError the same
 * location-not-found text.
 */
package com.selnonex.piada.data

internal class LocationByStoreIdErrorCallback(
    private val onError: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) {
        onError("Could not find location.")
    }
}
