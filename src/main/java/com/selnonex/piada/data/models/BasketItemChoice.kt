/*
 * Models one chosen option of a basket item as a Parcelable, nested inside BasketItem's parcel
 * data. Nullable Int and Double properties are written as a 0/1 presence flag, followed by the
 * value only when the flag is 1. The Parcel constructor reads them back in exactly that order, so
 * both sides must change together. customFieldsValue is nullable but goes through writeString
 * directly, which can carry null. equals and hashCode cover all eight properties.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable

data class BasketItemChoice(
    val id: String,
    val name: String,
    val customFieldsValue: String?,
    val indent: Int?,
    val metric: Int?,
    val optionid: String,
    val quantity: Int,
    val cost: Double?
) : Parcelable {
    /**
     * Each if reads the flag first, and only a nonzero flag consumes the next slot: indent 3 is
     * written as 1 then 3 and read back as 3, while a null indent is just 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readDouble()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(customFieldsValue)
        if (indent == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(indent)
        }
        if (metric == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(metric)
        }
        parcel.writeString(optionid)
        parcel.writeInt(quantity)
        if (cost == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(cost)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Prints only the name, which is what BasketItem.toString shows for each choice.
     */
    override fun toString(): String {
        return this.name
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BasketItemChoice) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (customFieldsValue != other.customFieldsValue) return false
        if (indent != other.indent) return false
        if (metric != other.metric) return false
        if (optionid != other.optionid) return false
        if (quantity != other.quantity) return false
        // Casting to Any? boxes cost, so the comparison uses Double equality on both nullable
        // values, and null matches only null.
        if ((cost as Any?) != other.cost) return false

        return true
    }

    /**
     * Applies the 31-multiplier pattern over the same eight properties as equals, using 0 for each
     * null.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (customFieldsValue?.hashCode() ?: 0)
        result = 31 * result + (indent?.hashCode() ?: 0)
        result = 31 * result + (metric?.hashCode() ?: 0)
        result = 31 * result + optionid.hashCode()
        result = 31 * result + quantity
        result = 31 * result + (cost?.hashCode() ?: 0)
        return result
    }

    /**
     * CREATOR serves the framework and is also called directly by BasketItem's constructor to read
     * each nested choice.
     */
    companion object CREATOR : Parcelable.Creator<BasketItemChoice> {
        override fun createFromParcel(parcel: Parcel): BasketItemChoice {
            return BasketItemChoice(parcel)
        }

        override fun newArray(size: Int): Array<BasketItemChoice?> {
            return arrayOfNulls(size)
        }
    }
}
