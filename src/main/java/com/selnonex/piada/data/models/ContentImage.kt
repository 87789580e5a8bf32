/*
 * Carries an image URL with optional overlay text, colors, anchors and a start and end date, and
 * implements Parcelable so it can travel between Android components. The Parcel constructor and
 * writeToParcel must list fields in the same order, because a Parcel is read back sequentially.
 */
package com.selnonex.piada.data.models

import android.os.Parcel
import android.os.Parcelable

data class ContentImage(
    val image_url: String,
    val text: String?,
    val text_color: String?,
    val text_anchor: String?,
    val image_anchor: String?,
    val overlay_color: String?,
    val overlay_gradient: String?,
    val start_date: String?,
    val end_date: String?,
) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel wrote them; a null image_url makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
    )

    /**
     * Leaves out start_date and end_date.
     */
    override fun toString(): String {
        return "${image_url} ${text} ${text_color}, ${text_anchor} ${image_anchor}, ${overlay_color} ${overlay_gradient}"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(image_url)
        parcel.writeString(text)
        parcel.writeString(text_color)
        parcel.writeString(text_anchor)
        parcel.writeString(image_anchor)
        parcel.writeString(overlay_color)
        parcel.writeString(overlay_gradient)
        parcel.writeString(start_date)
        parcel.writeString(end_date)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because the Parcelable contract requires that name.
     */
    companion object CREATOR : Parcelable.Creator<ContentImage> {
        override fun createFromParcel(parcel: Parcel): ContentImage {
            return ContentImage(parcel)
        }

        override fun newArray(size: Int): Array<ContentImage?> {
            return arrayOfNulls(size)
        }
    }
}
