/*
 * Makes the billing account whose card suffix equals accountSuffix the default through OloApi; a
 * null list or no match does nothing.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.BillingAccount

class FindBillingAccountCallback(private val persistedAuth: String?, private val accountSuffix: String?) : (List<BillingAccount>?) -> Unit {

    override fun invoke(billingAccounts: List<BillingAccount>?) {

        if (billingAccounts != null) {

            // findLast means that when several accounts share the suffix, the last one in the list
            // is chosen.
            val manuallySelectedBillingAccount: BillingAccount? = billingAccounts.findLast { it.cardsuffix == accountSuffix }

            if (manuallySelectedBillingAccount != null) {
                OloApi.setBillingAccountAsDefault(persistedAuth!!, manuallySelectedBillingAccount.accountid, SetBillingAccountAsDefaultCallback)
            }
        }

    }

}
