/*
 * Function object that forwards a VolleyResponseObj and one completion lambda to the companion's
 * getBillingSchemesForBasketHandleCallback.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getBillingSchemesForBasketHandleCallback
import com.selnonex.piada.data.models.BillingScheme
import com.selnonex.piada.data.models.VolleyResponseObj

internal class BillingSchemesForBasketCallback(
    private val onComplete: (List<BillingScheme>?) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        getBillingSchemesForBasketHandleCallback(
            onComplete,
            it
        )
    }
}
