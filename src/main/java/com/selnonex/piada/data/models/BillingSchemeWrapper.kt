/*
 * Wraps a list of billing schemes, and toString prints only that list.
 */
package com.selnonex.piada.data.models

data class BillingSchemeWrapper(
        val billingschemes: List<BillingScheme>
) {
    override fun toString(): String {
        return billingschemes.toString()
    }
}
