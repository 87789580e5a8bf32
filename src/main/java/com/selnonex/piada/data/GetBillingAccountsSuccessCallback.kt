/*
 * Wraps the received string first and null second in a VolleyResponseObj, then forwards it to
 * onComplete.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

internal class GetBillingAccountsSuccessCallback(
    private val onComplete: (VolleyResponseObj) -> Unit
) : (String) -> Unit {

    override fun invoke(result: String) {
        val response = VolleyResponseObj(result.toString(), null)
        onComplete(response)
    }
}
