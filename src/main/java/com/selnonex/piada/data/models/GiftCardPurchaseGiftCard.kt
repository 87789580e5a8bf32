/*
 * Holds the amount, series and message for a card. toHashMap needs amount and series, sends a null
 * message as an empty string, and otherwise returns an empty map.
 */
package com.selnonex.piada.data.models

import java.util.HashMap

data class GiftCardPurchaseGiftCard(val amount: Double?, val series: String?, val message: String?) {
    override fun toString(): String {
        return "$amount $series $message"
    }

    fun toHashMap(): HashMap<String, Any> {
        val hashMap = HashMap<String, Any>()

        if(amount != null && series != null) {
            hashMap["amount"] = amount
            hashMap["series"] = series!!
            hashMap["message"] = message ?: ""
        }

        return hashMap
    }
}
