/*
 * Holds one basket fee: an optional amount and description, plus a required note.
 */
package com.selnonex.piada.data.models

data class BasketFee(
    val amount: Double?,
    val description: String?,
    val note: String,
)
