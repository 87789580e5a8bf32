/*
 * Wraps the list of billing accounts as a single object.
 */
package com.selnonex.piada.data.models

data class BillingAccountWrapper(
    var billingaccounts: List<BillingAccount>,
)
