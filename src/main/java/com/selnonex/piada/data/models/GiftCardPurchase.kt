/*
 * Builds the request map for a gift card purchase from optional parts. toHashMap always creates a
 * "purchase" entry, even when empty, and puts each non-null part's own map under it by key. Each
 * part returns an empty map when its required fields are missing, so a part that is present can
 * still appear empty.
 */
package com.selnonex.piada.data.models

import java.util.HashMap

data class GiftCardPurchase(
    var credit_card: GiftCardPurchaseCreditCard?,
    var recipient: GiftCardPurchasePerson?,
    var bonus_recipient: GiftCardPurchasePerson?,
    var gift_card: GiftCardPurchaseGiftCard?,
    var auto_reload: GiftCardPurchaseAutoReload?,
    var saved_credit_card: SavedCreditCard?
) {
    override fun toString(): String {
        return "${credit_card.toString()} $recipient $bonus_recipient $gift_card $auto_reload $saved_credit_card"
    }

    /**
     * auto_reload is placed at the top level, beside "purchase": with only gift_card and
     * auto_reload set, the result is {"purchase": {"gift_card": {...}}, "auto_reload": {...}}.
     */
    fun toHashMap(): HashMap<String, HashMap<String, Any>> {
        val hashMap = HashMap<String, HashMap<String, Any>>()
        hashMap["purchase"] = HashMap()
        if (credit_card != null) {
            hashMap["purchase"]?.put("credit_card", credit_card!!.toHashMap())
        }

        if (gift_card != null) {
            hashMap["purchase"]?.put("gift_card", gift_card!!.toHashMap())
        }

        if(recipient != null) {
            hashMap["purchase"]?.put("recipient", recipient!!.toHashMap())
        }

        if(bonus_recipient != null) {
            hashMap["purchase"]?.put("bonus_recipient", bonus_recipient!!.toHashMap())
        }

        if(auto_reload != null) {
            hashMap["auto_reload"] = auto_reload!!.toHashMap()
        }

        if(saved_credit_card != null) {
            hashMap["purchase"]?.put("saved_credit_card", saved_credit_card!!.toHashMap())
        }

        return hashMap
    }
}
