/*
 * Holds the card details for a purchase. toHashMap copies all seven fields only when every one,
 * save included, is non-null. Otherwise it returns an empty map, which GiftCardPurchase still puts
 * under "credit_card".
 */
package com.selnonex.piada.data.models

import java.util.HashMap

data class GiftCardPurchaseCreditCard(val name: String?, val number: String?, val cvv: String?, val expiration_month: String?, val expiration_year: String?, val zip: String?, val save: Boolean?) {
    override fun toString(): String {
        return "$name $number $cvv $zip $save"
    }

    fun toHashMap(): HashMap<String, Any> {
        val hashMap = HashMap<String, Any>()

        if(name != null && number != null && cvv != null && expiration_month != null && expiration_year != null && zip != null && save != null) {
            hashMap["name"] = name
            hashMap["number"] = number
            hashMap["cvv"] = cvv
            hashMap["expiration_month"] = expiration_month
            hashMap["expiration_year"] = expiration_year
            hashMap["zip"] = zip
            hashMap["save"] = save
        }

        return hashMap
    }
}
