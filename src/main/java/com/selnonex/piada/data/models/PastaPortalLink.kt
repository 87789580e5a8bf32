/*
 * Holds one portal link's id, URL, title, text and image URL.
 */
package com.selnonex.piada.data.models

data class PastaPortalLink(
        val id: String,
        val url: String,
        val title: String,
        val text: String,
        val image_url: String

) {
    override fun toString(): String {
        // All five fields are joined with ", " in declaration order.
        return "$id, $url, $title, $text, $image_url"
    }
}
