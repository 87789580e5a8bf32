/*
 * One shared, stateless callback that passes set-default-billing-account responses to
 * DataProviderSingleton; FindBillingAccountCallback uses it.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

object SetBillingAccountAsDefaultCallback : (VolleyResponseObj) -> Unit {

    override fun invoke(it: VolleyResponseObj) {
        DataProviderSingleton.setBillingAccountAsDefaultHandleCallback(it)
    }

}
