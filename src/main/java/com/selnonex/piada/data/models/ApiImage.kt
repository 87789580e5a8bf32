/*
 * Parcelable image descriptor that pairs a URL and a position with optional colour and anchor
 * settings for text and overlays.
 */
package com.selnonex.piada.data.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ApiImage(
    val position: String,
    val url: String,
    val text_color: String?,
    val text_anchor: String?,
    val image_anchor: String?,
    val overlay_color: String?,
    val overlay_gradient: String?
): Parcelable {
    override fun toString(): String {
        // A null field prints as the word null.
        return "$position, $url $text_color, $text_anchor $image_anchor, $overlay_color $overlay_gradient"
    }
}
