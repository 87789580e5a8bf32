/*
 * Passes the billing-account deletion response and both handlers to DataProviderSingleton, which
 * reports a Boolean result or an error message.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class DeleteBillingAccountCallback (
    private val onComplete: (Boolean) -> Unit,
    private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(respObj: VolleyResponseObj) {
        DataProviderSingleton.deleteBillingAccountHandleCallback(onComplete, onError, respObj)
    }
}
