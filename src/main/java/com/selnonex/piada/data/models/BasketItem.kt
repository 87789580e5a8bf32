/*
 * Models one basket line as a Parcelable so it can travel inside Android Parcels. writeToParcel
 * writes the properties in declaration order, and the Parcel constructor reads them back in that
 * same order, so the two must always change together. The choices list goes last, as a count
 * followed by each BasketItemChoice's own parcel data, so that class's format is nested inside
 * this one. equals and hashCode are written out by hand over every property, and the doubles are
 * compared with compareTo.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable

data class BasketItem(
    val id: String,
    val productId: String,
    val menuItemId: String,
    val name: String,
    val recipient: String,
    val specialinstructions: String,
    val basecost: Double,
    val totalcost: Double,
    val calories: String,
    val image: String,
    val quantity: Int,
    val choices: List<BasketItemChoice>
) : Parcelable {
    /**
     * Reads back what writeToParcel wrote, slot by slot; each !! throws if a string slot was
     * written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        // choices are stored as a count followed by each choice's own parcel data
        parcel.readInt().let { size -> List(size) { BasketItemChoice.CREATOR.createFromParcel(parcel) } }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(productId)
        parcel.writeString(menuItemId)
        parcel.writeString(name)
        parcel.writeString(recipient)
        parcel.writeString(specialinstructions)
        parcel.writeDouble(basecost)
        parcel.writeDouble(totalcost)
        parcel.writeString(calories)
        parcel.writeString(image)
        parcel.writeInt(quantity)
        // The size prefix tells the reader how many choices to rebuild; an empty list writes only
        // the 0.
        parcel.writeInt(choices.size)
        for (choice in choices) {
            choice.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Shows only id, name, choices and both costs; each choice prints through
     * BasketItemChoice.toString, which gives just its name.
     */
    override fun toString(): String {
        return "id: $id, $name, $choices, $basecost $totalcost"
    }

    /**
     * Hashes a list of all twelve properties, the same twelve that equals compares, so equal items
     * always hash alike.
     */
    override fun hashCode(): Int {
        return listOf(id, productId, menuItemId, name, recipient, specialinstructions, basecost, totalcost, calories, image, quantity, choices).hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BasketItem) return false

        if (id != other.id) return false
        if (productId != other.productId) return false
        if (menuItemId != other.menuItemId) return false
        if (name != other.name) return false
        if (recipient != other.recipient) return false
        if (specialinstructions != other.specialinstructions) return false
        // compareTo uses the total ordering of Double, so NaN equals NaN and 0.0 differs from
        // -0.0, matching the boxed doubles that hashCode uses.
        if (basecost.compareTo(other.basecost) != 0) return false
        if (totalcost.compareTo(other.totalcost) != 0) return false
        if (calories != other.calories) return false
        if (image != other.image) return false
        if (quantity != other.quantity) return false
        // List equality checks the size, then each choice in order through
        // BasketItemChoice.equals.
        if (choices != other.choices) return false

        return true
    }

    /**
     * The companion named CREATOR is the field the Android framework looks up to rebuild
     * BasketItem instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<BasketItem> {
        override fun createFromParcel(parcel: Parcel): BasketItem {
            return BasketItem(parcel)
        }

        override fun newArray(size: Int): Array<BasketItem?> {
            return arrayOfNulls(size)
        }
    }
}
