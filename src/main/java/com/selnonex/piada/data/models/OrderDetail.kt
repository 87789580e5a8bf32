/*
 * Holds one order's details and derives a display label and timing flags from them. Each timing
 * check parses time_ready as an ISO date-time and takes whole minutes from now to it, so positive
 * means the ready time is still ahead.
 */
package com.selnonex.piada.data.models

import org.joda.time.DateTime
import org.joda.time.Minutes
import org.joda.time.format.ISODateTimeFormat

data class OrderDetail
(
        val order_guid: String,
        val order_id: String,
        val store_number: Int,
        val time_placed: String?,
        val time_wanted: String?,
        val time_ready: String?,
        val delivery_method: String?,
        val num_items: Int,
        val subtotal: Double?,
        val tax: Double?,
        val tip: Double?,
        val delivery: Double?,
        val discount: Double?,
        val total: Double,
        val customer_delivery: Double?,
        val payment_type: String,
        val time_cancelled: String?,
        val cancel_reason: String?,
        val delivery_street1: String?,
        val delivery_street2: String?,
        val delivery_city: String?,
        val delivery_zip: String?,
        val fail_reason:String?,
        val time_failed: String?,
        val time_closed: String?,
        val fired: Boolean,
        val items: List<OrderDetailItem>,
        val card_number: String?,
        val delivery_instructions: String?,
        val adjustment_type:String?,
        val adjustment_reason:String?,
        val time_adjusted:String?,
        val fees_total:Double,
        val client_platform:String?,
        val car_make:String?,
        val car_model:String?,
        val car_color:String?,
        val license_plate:String?,
        val arrived:Boolean?,
        val arrived_at:String?
    ){
    // Prints only four fields, so totals, addresses and card fields stay out of the output.
    override fun toString(): String {
        return ("order_guid: " + order_guid
                + ", time_wanted: " + time_wanted
                + " delivery_method: " + delivery_method +
                " car_model: " + car_model);
    }

    fun getFriendlyHandoffMode(): String{
        // A null or unrecognised method code yields an empty string. "curbside" shows as Grab & Go
        // and "curbside_real" as Curbside.
        when(delivery_method){
            "drivethru" -> {return "Drive-Thru"}
            "dinein" ->{return "Dine In"}
            "pickup" ->{return "Counter Pickup"}
            "dispatch" ->{return "Delivery"}
            "curbside" ->{return "Grab & Go"}
            "curbside_real" ->{return "Curbside"}
            else ->{return ""}
        }
    }

    fun pendingPickup():Boolean{
        if (time_ready == null) return false
        val df = ISODateTimeFormat.dateTime()
        // Parsing throws IllegalArgumentException when the string does not match the full ISO
        // format this formatter expects.
        val dt = df.parseDateTime(time_ready)
        val now = DateTime(dt.getZone())
        // True when the ready time is under 31 minutes away, including any time already past; 45
        // minutes ahead gives false.
        return (Minutes.minutesBetween(now,dt).minutes < 31)
    }
    fun pendingPickupSoon():Boolean{
        if (time_ready == null) return false
        val df = ISODateTimeFormat.dateTime()
        val dt = df.parseDateTime(time_ready)
        val now = DateTime(dt.getZone())
        val mins = Minutes.minutesBetween(now,dt)
        // Together with after, this accepts -14 through 30, so 20 minutes past ready gives -20 and
        // false.
        val before = ((mins.minutes < 1) && (mins.minutes > -15))
        val after = ((mins.minutes > -1) && (mins.minutes < 31))
        return ((before) || (after))
    }
    fun fifteenPastReady():Boolean{
        // Unlike the two checks above, a missing ready time counts as true.
        var pendingReady = true;
        if(time_ready != null){
            val df = ISODateTimeFormat.dateTime()
            val dt = df.parseDateTime(time_ready)
            val now = DateTime(dt.getZone())
            val resp = Minutes.minutesBetween(now,dt)
            // minutesBetween truncates, so 16 minutes past gives -16 and true, while 15 minutes 59
            // seconds gives -15 and false.
            pendingReady = (resp.minutes < -15)
        }

        return pendingReady
    }

}
