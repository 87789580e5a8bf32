/*
 * Pairs a gift card number with its pin, both required strings.
 */
package com.selnonex.piada.data.models

data class BasketGiftCard(
    val number: String,
    val pin: String,
)
