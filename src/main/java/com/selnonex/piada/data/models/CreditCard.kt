/*
 * Holds a card's number, expiration, CVV and ZIP as immutable strings.
 */
package com.selnonex.piada.data.models

data class CreditCard(
    val number: String,
    val expiration: String,
    val cvv: String,
    val zip: String
)
