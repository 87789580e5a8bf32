/*
 * Holds one key and value string pair that can be passed between Android components in a Parcel.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable

data class ItemData(val key: String,
                    val value: String): Parcelable {
    /**
     * Reads key then value, matching writeToParcel's order; reading them the other way would swap
     * the fields, and the !! throws if a string comes back null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "$key, $value"
    }

    companion object CREATOR : Parcelable.Creator<ItemData> {
        override fun createFromParcel(parcel: Parcel): ItemData {
            return ItemData(parcel)
        }

        override fun newArray(size: Int): Array<ItemData?> {
            return arrayOfNulls(size)
        }
    }
}
