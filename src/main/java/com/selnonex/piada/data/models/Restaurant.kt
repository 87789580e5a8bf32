/*
 * Holds one restaurant as a Room row in restaurant_table and as a Parcelable that can be passed
 * through an Android Parcel. The handoff helpers combine pairs of support and enabled flags to
 * decide which ordering modes are offered. The hours lookups pick one RestaurantCalendar, either
 * the one whose type matches the mode or else the "business" one, and then find the range for a
 * weekday. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order,
 * and each nullable number or boolean is preceded by a presence int.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.selnonex.piada.helpers.getTimeFromString
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.util.Calendar
import java.util.Locale

/**
 * Each instance is one row keyed by id; milesaway, milesfromloc and isfavorited are the only var
 * fields, so only they can change after construction.
 */
@Entity(tableName = "restaurant_table")
class Restaurant(
    @PrimaryKey val id: String,
    val alert_enable: Boolean?,
    val alert_content: String?,
    val global_alert: String?,
    val name: String,
    val extref: String,
    val latitude: Double,
    val longitude: Double,
    var milesaway: Float?,
    var milesfromloc: Float?,
    val streetaddress: String,
    val city: String,
    val state: String,
    val zip: String,
    val phone: String?,
    val curbside: Boolean,
    val supportsdrivethru: Boolean,
    val pickup_window_enabled: Boolean,
    val supportsdispatch: Boolean,
    val dispatch_enabled: Boolean,
    val supportscurbside: Boolean,
    val grab_and_go_enabled: Boolean,
    val supportsdinein: Boolean,
    val dine_in_enabled: Boolean,
    val minimumdispatchprice: Float?,
    val minimumpickupprice: Float?,
    val supportscardtypes: String?,
    val unit: Int?,
    var isfavorited: Boolean?,
    val oloid: String?,
    val calendar: List<RestaurantCalendar>,
    val order_buffer_time: Int,
    val disabled: Boolean,
    val isavailable: Boolean,
    val temporarily_closed: Boolean,
    val curbside_enabled: Boolean,
    val curbside_instructions: String?,
    val advanceorderdays: Int,
    val telephone: String?,
    val utcoffset: Int?
): Parcelable {
    /**
     * Prints four identifying fields; a null oloid appears as the text "null".
     */
    override fun toString(): String {
        return "$id, $oloid, $name, $extref"
    }

    /**
     * "pickup" is always first, and every other mode is appended in a fixed order only when its
     * check passes. For example, supportsdispatch true, dispatch_enabled false,
     * grab_and_go_enabled true and all else false gives ["pickup", "curbside"].
     */
    fun getHandoffModes(): ArrayList<String> {
        var handoffModes = ArrayList<String>()
        handoffModes.add("pickup")
        if (dispatchEnabled())
            handoffModes.add("dispatch")
        if (driveThruEnabled())
            handoffModes.add("drivethru")
        if (grabAndGoEnabled())
            // Grab-and-go is reported under the "curbside" key, while the separate curbside flags
            // below produce "curbside_real".
            handoffModes.add("curbside")
        // Needs both curbside and curbside_enabled; supportscurbside is not consulted here.
        if (curbside && curbside_enabled)
            handoffModes.add("curbside_real")
        if (dineInEnabled())
            handoffModes.add("dinein")
        return handoffModes
    }

    /**
     * A mode counts only when the restaurant supports it and it is switched on; either flag false
     * disables it.
     */
    fun dispatchEnabled(): Boolean {
        return supportsdispatch && dispatch_enabled
    }

    fun driveThruEnabled(): Boolean {
        return supportsdrivethru && pickup_window_enabled
    }

    /**
     * Unlike the other checks, this has no matching supports flag and relies on
     * grab_and_go_enabled alone.
     */
    fun grabAndGoEnabled(): Boolean {
        return grab_and_go_enabled
    }

    /**
     * Same two-flag rule as dispatch: supportsdinein and dine_in_enabled must both be true.
     */
    fun dineInEnabled(): Boolean {
        return supportsdinein && dine_in_enabled
    }

    /**
     * Returns the day's hours as "start - end", with each end formatted by getTimeFromString, or
     * null when no calendar or range matches. With mode "dispatch" and only "business" and
     * "dinein" calendars, nothing matches the mode, so the business calendar's range is used.
     */
    fun getHoursForDay(day: String, mode: String?): String? {
        val rc = calendar?.let {
            // A calendar matching the mode takes precedence over the business calendar
            val cal = calendar.find { it.type == "business" }.let {
                // With no mode, only the business calendar is considered.
                return@let if (mode == null) {
                    it
                } else {
                    // If no calendar has this type, the business calendar found above is kept,
                    // which may itself be null.
                    return@let calendar.find { it.type == mode } ?: it
                }
            }
            // Takes the first range whose weekday equals day exactly; the comparison is
            // case-sensitive, so day must use the same spelling as the stored ranges.
            cal?.ranges?.find { it.weekday == day }?.let {
                "${getTimeFromString(it.start)} - ${getTimeFromString(it.end)}"
            }
        }
        return rc
    }

    /**
     * Uses the same calendar choice as getHoursForDay but returns the raw CalendarRange, so
     * callers get the unformatted start and end strings.
     */
    fun getHoursRangeForDay(day: String, mode: String?): CalendarRange? {
        val rc = calendar?.let {
            // A calendar matching the mode takes precedence over the business calendar
            val cal = calendar.find { it.type == "business" }.let {
                return@let if (mode == null) {
                    it
                } else {
                    return@let calendar.find { it.type == mode } ?: it
                }
            }
            cal?.ranges?.find { it.weekday == day }
        }
        return rc
    }

    /**
     * Always passes a null mode, so opening times come only from the business calendar.
     */
    fun getOpeningTimeForDate(day: DateTime): DateTime? {
        val dayText = day.toCalendar(Locale.ENGLISH).getDisplayName(
            Calendar.DAY_OF_WEEK,
            Calendar.LONG,
            Locale.ENGLISH
        )
        // The weekday name is taken in English and is cut to three letters, for example
        // "Tuesday" becomes "Tue". It must equal CalendarRange.weekday exactly to match.
        val range = getHoursRangeForDay(dayText.take(3), null)
        // range.start must have the "yyyyMMdd HH:mm" form, which is an eight-digit date, a space
        // and a 24-hour time; Joda throws IllegalArgumentException for other text. The returned
        // date comes from that string, not from the day argument.
        return if (range != null) {
            val startRange: String = range.start
            DateTimeFormat.forPattern("yyyyMMdd HH:mm").parseDateTime(startRange)
        } else {
            null
        }
    }

    /**
     * Mirrors getOpeningTimeForDate, using the English three-letter weekday and the business
     * calendar, but parses range.end.
     */
    fun getClosingTimeForDate(day: DateTime): DateTime? {
        val dayText = day.toCalendar(Locale.ENGLISH).getDisplayName(
            Calendar.DAY_OF_WEEK,
            Calendar.LONG,
            Locale.ENGLISH
        )
        val range = getHoursRangeForDay(dayText.take(3), null)
        return if (range != null) {
            val endRange: String = range.end
            DateTimeFormat.forPattern("yyyyMMdd HH:mm").parseDateTime(endRange)
        } else {
            null
        }
    }

    /**
     * No special objects such as file descriptors are written, so the flags are 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the read order in createFromParcel; adding or moving a field
     * requires the same change in both places. Nullable numbers and booleans write 1 followed by
     * the value, or a single 0 for null.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        // For example, false writes 1 then 0, true writes 1 then 1, and null writes only 0.
        alert_enable?.let {
            out.writeInt(1)
            out.writeInt(if (alert_enable) 1 else 0)
        } ?: run {
            out.writeInt(0)
        }
        out.writeString(alert_content)
        out.writeString(global_alert)
        out.writeString(name)
        out.writeString(extref)
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        milesaway?.let {
            out.writeInt(1)
            out.writeFloat(it)
        } ?: run {
            out.writeInt(0)
        }
        milesfromloc?.let {
            out.writeInt(1)
            out.writeFloat(it)
        } ?: run {
            out.writeInt(0)
        }
        out.writeString(streetaddress)
        out.writeString(city)
        out.writeString(state)
        out.writeString(zip)
        // writeString accepts null itself, so String? fields need no presence marker.
        out.writeString(phone)
        out.writeInt(if (curbside) 1 else 0)
        out.writeInt(if (supportsdrivethru) 1 else 0)
        out.writeInt(if (pickup_window_enabled) 1 else 0)
        out.writeInt(if (supportsdispatch) 1 else 0)
        out.writeInt(if (dispatch_enabled) 1 else 0)
        out.writeInt(if (supportscurbside) 1 else 0)
        out.writeInt(if (grab_and_go_enabled) 1 else 0)
        out.writeInt(if (supportsdinein) 1 else 0)
        out.writeInt(if (dine_in_enabled) 1 else 0)
        minimumdispatchprice?.let {
            out.writeInt(1)
            out.writeFloat(it)
        } ?: run {
            out.writeInt(0)
        }
        minimumpickupprice?.let {
            out.writeInt(1)
            out.writeFloat(it)
        } ?: run {
            out.writeInt(0)
        }
        out.writeString(supportscardtypes)
        unit?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: run {
            out.writeInt(0)
        }
        isfavorited?.let {
            out.writeInt(1)
            out.writeInt(if (it) 1 else 0)
        } ?: run {
            out.writeInt(0)
        }
        out.writeString(oloid)
        // The count comes first so that the reader knows how many RestaurantCalendar records
        // follow; each record writes its own nested ranges.
        out.writeInt(calendar.size)
        for (cal in calendar) {
            cal.writeToParcel(out, flags)
        }
        out.writeInt(order_buffer_time)
        out.writeInt(if (disabled) 1 else 0)
        out.writeInt(if (isavailable) 1 else 0)
        out.writeInt(if (temporarily_closed) 1 else 0)
        out.writeInt(if (curbside_enabled) 1 else 0)
        out.writeString(curbside_instructions)
        out.writeInt(advanceorderdays)
        out.writeString(telephone)
        utcoffset?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: run {
            out.writeInt(0)
        }
    }

    /**
     * The companion is named CREATOR because Parcelable requires a static field with that name.
     */
    companion object CREATOR : Parcelable.Creator<Restaurant> {
        override fun createFromParcel(parcel: Parcel): Restaurant {
            // These strings were written from non-null properties, so !! expects a non-null value
            // at this position.
            val id = parcel.readString()!!
            val alert_enable: Boolean?
            val tmp1 = parcel.readInt()
            // A 0 marker means null and nothing more is read; otherwise the next int holds the
            // boolean as 0 or 1.
            alert_enable = if (tmp1 == 0) {
                null
            } else {
                parcel.readInt() != 0
            }
            val alert_content = parcel.readString()
            val global_alert = parcel.readString()
            val name = parcel.readString()!!
            val extref = parcel.readString()!!
            val latitude = parcel.readDouble()
            val longitude = parcel.readDouble()
            var milesaway: Float?
            val tmp2 = parcel.readInt()
            // Same marker scheme as above; the float is read only when the marker is non-zero,
            // which keeps the following reads aligned.
            milesaway = if (tmp2 == 0) {
                null
            } else {
                parcel.readFloat()
            }
            var milesfromloc: Float?
            val tmp3 = parcel.readInt()
            milesfromloc = if (tmp3 == 0) {
                null
            } else {
                parcel.readFloat()
            }
            val streetaddress = parcel.readString()!!
            val city = parcel.readString()!!
            val state = parcel.readString()!!
            val zip = parcel.readString()!!
            val phone = parcel.readString()
            val curbside = parcel.readInt() != 0
            val supportsdrivethru = parcel.readInt() != 0
            val pickup_window_enabled = parcel.readInt() != 0
            val supportsdispatch = parcel.readInt() != 0
            val dispatch_enabled = parcel.readInt() != 0
            val supportscurbside = parcel.readInt() != 0
            val grab_and_go_enabled = parcel.readInt() != 0
            val supportsdinein = parcel.readInt() != 0
            val dine_in_enabled = parcel.readInt() != 0
            val minimumdispatchprice: Float?
            val tmp4 = parcel.readInt()
            minimumdispatchprice = if (tmp4 == 0) {
                null
            } else {
                parcel.readFloat()
            }
            val minimumpickupprice: Float?
            val tmp5 = parcel.readInt()
            minimumpickupprice = if (tmp5 == 0) {
                null
            } else {
                parcel.readFloat()
            }
            val supportscardtypes = parcel.readString()
            val unit: Int?
            val tmp6 = parcel.readInt()
            unit = if (tmp6 == 0) {
                null
            } else {
                parcel.readInt()
            }
            val isfavorited: Boolean?
            val tmp7 = parcel.readInt()
            isfavorited = if (tmp7 == 0) {
                null
            } else {
                parcel.readInt() != 0
            }
            val oloid = parcel.readString()
            val calendarsize = parcel.readInt()
            val calendar = ArrayList<RestaurantCalendar>()
            // When calendarsize is 0, the range 0..-1 is empty and no calendar is read.
            for (i in 0..calendarsize-1) {
                calendar.add(RestaurantCalendar.CREATOR.createFromParcel(parcel))
            }
            // These reads follow the calendars in the same order as the write side.
            val order_buffer_time = parcel.readInt()
            val disabled = parcel.readInt() != 0
            val isavailable = parcel.readInt() != 0
            val temporarily_closed = parcel.readInt() != 0
            val curbside_enabled = parcel.readInt() != 0
            val curbside_instructions = parcel.readString()
            val advanceorderdays = parcel.readInt()
            val telephone = parcel.readString()
            val utcoffset: Int?
            val tmp8 = parcel.readInt()
            // utcoffset is the last field written, so its marker ends this restaurant's data in
            // the parcel.
            utcoffset = if (tmp8 == 0) {
                null
            } else {
                parcel.readInt()
            }

            // Arguments are positional and must follow the constructor's parameter order exactly;
            // swapping two values of the same type would still compile.
            return Restaurant(
                id, alert_enable, alert_content, global_alert, name, extref, latitude, longitude,
                milesaway, milesfromloc, streetaddress, city, state, zip,
                phone, curbside, supportsdrivethru, pickup_window_enabled,
                supportsdispatch, dispatch_enabled, supportscurbside, grab_and_go_enabled,
                supportsdinein, dine_in_enabled, minimumdispatchprice,
                minimumpickupprice, supportscardtypes, unit, isfavorited, oloid,
                calendar, order_buffer_time, disabled, isavailable, temporarily_closed,
                curbside_enabled, curbside_instructions, advanceorderdays, telephone,
                utcoffset)
        }

        /**
         * Returns an array of nulls of the requested length, as the Parcelable.Creator contract
         * asks.
         */
        override fun newArray(size: Int): Array<Restaurant?> {
            return arrayOfNulls(size)
        }
    }

}
