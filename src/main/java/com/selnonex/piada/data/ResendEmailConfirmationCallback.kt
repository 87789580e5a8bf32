/*
 * Forwards a resend-email-confirmation response, with its success and error handlers, to
 * DataProviderSingleton's matching resend handler.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

public class ResendEmailConfirmationCallback(private val onComplete: (Boolean) -> Unit, private val onError: (String) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        return DataProviderSingleton.resendEmailConfirmationHandleCallback(onComplete, onError, it)
    }
}
