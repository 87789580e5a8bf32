/*
 * Holds one order and turns its raw string codes into display text and simple checks. isToday
 * parses readytime with Joda-Time and compares its date with the device's current date, while the
 * other helpers compare status or mode strings exactly.
 */
package com.selnonex.piada.data.models

import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

data class RecentOrder(
        val id: String,
        val orderref: String,
        val readytime: String,
        val vendorid: String,
        var vendorname: String?,
        val status: String,
        val image: String?,
        val total: Double,
        val deliverymode: String?,
        var delivery_method: String?,
        val products: List<Product>,
        val utc_offset: Int?,
) {
    override fun toString(): String {
        return "$id, $readytime $total"
    }

    fun isInStore(): Boolean {
        return deliverymode == "instore"
    }

    fun isToday(): Boolean {
        // The pattern needs input shaped like "yyyyMMdd HH:mm" and is read in the default time
        // zone, with utc_offset unused; a readytime not matching it throws
        // IllegalArgumentException.
        return DateTimeFormat.forPattern("yyyyMMdd HH:mm").parseDateTime(readytime).toLocalDate()
            .equals(LocalDate())
    }

    fun getFriendlyHandoffMode(): String {
        // Matching is case-sensitive, and a null or unknown method yields an empty string;
        // "curbside" shows as Grab & Go, while "curbside_real" shows as Curbside.
        return when (delivery_method) {
            "curbside" -> "Grab & Go"
            "curbside_real" -> "Curbside"
            "pickup" -> "Counter Pickup"
            "drivethru" -> "Drive-Thru"
            "dispatch" -> "Delivery"
            "dinein" -> "Dine In"
            else -> ""
        }
    }

    fun getFriendlyStatus(): String {
        // Any status not listed, including a different letter case, yields an empty string.
        return when (status) {
            "Completed" -> "Your order is being prepared by the store and cannot be cancelled. If you need to change or cancel your order, please call the store."
            "In Progress" -> "Your order is being prepared by the store and cannot be cancelled. If you need to change or cancel your order, please call the store."
            "Pending Manual Fire" -> "Your order is waiting to be prepared."
            "Scheduled" -> "Your order is waiting to be prepared."
            "Transmitting" -> "Your order is being sent to the store."
            "Canceled" -> "This order has been cancelled."
            else -> ""
        }
    }

    fun orderCancellable(): Boolean {
        // "Pending Manual Fire" shows the same message as "Scheduled" but is not cancellable.
        return status == "Scheduled"
    }

}
