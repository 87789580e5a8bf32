/*
 * Passes the enrollment error string straight to the caller's error handler without changing it.
 */
package com.selnonex.piada.data

class EnrollInPiadaGivesErrorCallback(
    private val onError: (String) -> Unit,
): (String) -> Unit {
    override fun invoke(error: String) {
        onError(error)
    }
}
