/*
 * Function object that passes a VolleyResponseObj to the companion's
 * getBillingAccountsHandleCallback, together with a stored persistedAuth string and a completion
 * lambda.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getBillingAccountsHandleCallback
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.VolleyResponseObj

internal class BillingAccountsCallback(
    private val persistedAuth: String,
    private val onComplete: (List<BillingAccount>?) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        getBillingAccountsHandleCallback(
            persistedAuth,
            onComplete,
            it
        )
    }
}
