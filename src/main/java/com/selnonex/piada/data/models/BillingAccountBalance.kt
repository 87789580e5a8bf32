/*
 * Holds one account's balance lookup result; every field may be null.
 */
package com.selnonex.piada.data.models

data class BillingAccountBalance(
    val balance: Double?,
    val message: String?,
    val success: Boolean?,
    val supportstip: Boolean?)
