/*
 * Carries auto-reload settings for a purchase, with an optional saved card and an optional
 * purchase card, and can flatten them into a map.
 */
package com.selnonex.piada.data.models

import java.util.HashMap

data class GiftCardAutoReloadPurchase(var target_amount: Double?,
                                      var trigger_amount: Double?,
                                      var saved_credit_card: SavedCreditCard?,
                                      var credit_card: GiftCardPurchaseCreditCard?)  {
    override fun toString(): String {
        return ("$target_amount $trigger_amount $saved_credit_card $credit_card")
    }

    /**
     * Keys are the field names, and only non-null fields are added, so absent values are left out
     * rather than stored as null. Each card becomes a nested map. For example, with only
     * target_amount set to 50.0, the result is a one-entry map.
     */
    fun toHashMap() : HashMap<String, Any> {
        val hashMap = HashMap<String, Any>()
        target_amount?.let {
            hashMap["target_amount"] = it
        }
        trigger_amount?.let {
            hashMap["trigger_amount"] = it
        }
        saved_credit_card?.let {
            hashMap["saved_credit_card"] = it.toHashMap()
        }
        credit_card?.let {
            hashMap["credit_card"] = it.toHashMap()
        }
        return hashMap
    }

}
