/*
 * Holds a recipient's name, email and message. toHashMap fills all three keys only when name and
 * email are set, and sends a null message as an empty string.
 */
package com.selnonex.piada.data.models

import java.util.HashMap

data class GiftCardPurchasePerson(val name: String?, val email: String?, val message: String?) {
    override fun toString(): String {
        return "$name $email $message"
    }

    fun toHashMap(): HashMap<String, String> {
        val hashMap = HashMap<String, String>()

        if(name != null && email != null) {
            hashMap["name"] = name.toString()
            hashMap["email"] = email.toString()
            hashMap["message"] = message ?: ""
        }

        return hashMap
    }
}
