/*
 * Holds auto reload amounts. toHashMap writes both only when both are non-null, so one missing
 * amount yields an empty map.
 */
package com.selnonex.piada.data.models

import java.util.HashMap

data class GiftCardPurchaseAutoReload(val target_amount: Double?, val trigger_amount: Double?) {
    override fun toString(): String {
        return "$target_amount $trigger_amount"
    }

    fun toHashMap(): HashMap<String, Any> {
        val hashMap = HashMap<String, Any>()

        if(target_amount != null && trigger_amount != null) {
            hashMap["target_amount"] = target_amount
            hashMap["trigger_amount"] = trigger_amount
        }

        return hashMap
    }
}
