/*
 * Holds one saved card, which can print as a space-joined line, turn into a map without its null
 * fields, and reformat its expiration date.
 */
package com.selnonex.piada.data.models

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class SavedCreditCard(
    val id : Int?,
    val cardholder_name : String?,
    val card_type : String?,
    val card_suffix : String?,
    val card_expiration : String?,
) {
    override fun toString() = "$id $cardholder_name $card_type $card_suffix $card_expiration"

    fun toHashMap(): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        // A null field gets no key at all, so a missing key means the value was null.
        id?.let { map["id"] = it }
        cardholder_name?.let { map["cardholder_name"] = it }
        card_type?.let { map["card_type"] = it }
        card_suffix?.let { map["card_suffix"] = it }
        card_expiration?.let { map["card_expiration"] = it }
        return map
    }

    fun prettyExpiration(): String {
        val dateFormatInput = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dateFormatOutput = SimpleDateFormat("MM/yy", Locale.US)
        // For example, 2027-03-31 becomes 03/27; a null or unparsable card_expiration throws
        // instead.
        val date: Date = dateFormatInput.parse(card_expiration!!)!!
        return dateFormatOutput.format(date)
    }
}
