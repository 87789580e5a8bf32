/*
 * Holds one string entry made of an id, a key and a value, and carries it across Parcels as three
 * strings in that order. Creator reads them back in the same order. toString shows only the key
 * and the value.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable

data class MetaDataObj(val id: String, val key: String, val value: String) : Parcelable {

    override fun toString(): String {
        return "$key, $value"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(key)
        dest.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<MetaDataObj> {

        override fun createFromParcel(source: Parcel): MetaDataObj {
            // Arguments are evaluated left to right, so the three reads fill id, key and value in
            // order. A null string throws.
            return MetaDataObj(source.readString()!!, source.readString()!!, source.readString()!!)
        }

        override fun newArray(size: Int): Array<MetaDataObj?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MetaDataObj> = Creator()
    }
}
