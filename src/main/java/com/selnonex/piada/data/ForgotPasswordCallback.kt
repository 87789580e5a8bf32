/*
 * Passes the password-reset response and both handlers to DataProviderSingleton, which reports a
 * message string or an error message.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class ForgotPasswordCallback(
    private val onComplete: (String) -> Unit,
    private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(authResObj: VolleyResponseObj) {
        DataProviderSingleton.forgotPasswordHandleCallback(onComplete, onError, authResObj)
    }
}
