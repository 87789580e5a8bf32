/*
 * Stores a weekday with start and end strings, which toString prints as "weekday: start to end",
 * and implements Parcelable by hand.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable

data class CalendarRange(
    val end: String,
    val start: String,
    val weekday: String
) : Parcelable {
    override fun toString(): String {
        return "$weekday: $start to $end"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes end, start and weekday in this order, and createFromParcel reads them back by
     * position in the same order, so both must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(end)
        parcel.writeString(start)
        parcel.writeString(weekday)
    }

    companion object CREATOR : Parcelable.Creator<CalendarRange> {
        override fun createFromParcel(parcel: Parcel): CalendarRange {
            // The !! throws if any of the three strings reads back as null.
            return CalendarRange(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<CalendarRange?> {
            return arrayOfNulls<CalendarRange>(size)
        }
    }

}
