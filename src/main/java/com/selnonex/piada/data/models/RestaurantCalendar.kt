/*
 * Stores one typed schedule of a restaurant, with an optional label and its list of CalendarRange
 * entries, and flattens it into a Parcel. The type, the label, the range count and then each range
 * are written in that order, and createFromParcel reads them back in the same sequence.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable

data class RestaurantCalendar(
    val type: String,
    val label: String?,
    val ranges: List<CalendarRange>
): Parcelable {
    override fun toString(): String {
        return "$label $type - $ranges"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(label)
        out.writeInt(ranges.size)
        for (range in ranges) {
            range.writeToParcel(out, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<RestaurantCalendar> {
        override fun createFromParcel(parcel: Parcel): RestaurantCalendar {
            val type = parcel.readString()!!
            val label = parcel.readString()
            val rangesize = parcel.readInt()
            val ranges = ArrayList<CalendarRange>()
            // Reads exactly rangesize ranges, so each CalendarRange must consume only its own
            // fields.
            for (i in 0..rangesize-1) {
                ranges.add(CalendarRange.CREATOR.createFromParcel(parcel))
            }

            return RestaurantCalendar(type, label, ranges)
        }

        override fun newArray(size: Int): Array<RestaurantCalendar?> {
            return arrayOfNulls(size)
        }
    }

}
