/*
 * Carries an item's start and end values, which can be passed between Android components in a
 * Parcel and parsed into Joda DateTime values when they are strings.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

data class ItemAvailability(val startDate: Any,
                            val endDate: Any): Parcelable {
    /**
     * Reads the two values in the order writeToParcel wrote them; the !! throws if either comes
     * back null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(ItemAvailability::class.java.classLoader)!!,
            parcel.readValue(ItemAvailability::class.java.classLoader)!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(startDate)
        parcel.writeValue(endDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "start: $startDate, end: $endDate"
    }

    /**
     * Returns null when startDate is not a String; a String that does not match the pattern makes
     * parseDateTime throw instead.
     */
    fun starting(): DateTime? {
        var parsedTime: DateTime? = null
        if (startDate is String) {
            // The pattern has no zone or fractional seconds, so text carrying either fails to
            // parse.
            val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
            parsedTime = dateFormat.parseDateTime(startDate)
        }
        return parsedTime
    }

    /**
     * Follows the same rules as starting, applied to endDate.
     */
    fun ending(): DateTime? {
        var parsedTime: DateTime? = null
        if (endDate is String) {
            val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
            parsedTime = dateFormat.parseDateTime(endDate)
        }
        return parsedTime
    }

    companion object CREATOR : Parcelable.Creator<ItemAvailability> {
        override fun createFromParcel(parcel: Parcel): ItemAvailability {
            return ItemAvailability(parcel)
        }

        override fun newArray(size: Int): Array<ItemAvailability?> {
            return arrayOfNulls(size)
        }
    }
}
