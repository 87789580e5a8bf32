/*
 * Describes a gift card with nullable amounts, identifiers, image URL and optional auto-reload
 * settings.
 */
package com.selnonex.piada.data.models

data class GiftCard(val id: Int?,
                    val original_amount: Double?,
                    val balance: Double?,
                    val barcodeId: String?,
                    val card_number: String?,
                    val pin: String?,
                    val image_url: String?,
                    val auto_reload: GiftCardAutoReload?) {
    /**
     * Joins id, card number, pin, balance and auto-reload with spaces; any null field prints as
     * the text null.
     */
    override fun toString(): String {
        return ("$id $card_number $pin $balance $auto_reload")
    }
}
