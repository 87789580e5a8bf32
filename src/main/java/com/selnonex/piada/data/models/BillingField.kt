package com.selnonex.piada.data.models

/**
 * One named value of a billing account, e.g. a gift card's "number" or "pin".
 */
data class BillingField(
    val name: String,
    val value: String
)
