package com.selnonex.piada.data

/**
 * Discards the received string and always reports the fixed not-logged-in message instead.
 */
class EnrollInPiadaGivesNotLoggedInCallback(
    private val onError: (String) -> Unit
): (String) -> Unit {
    override fun invoke(error: String) {
        onError("You are not logged in.")
    }
}
