package com.selnonex.piada.data.models

/**
 * id may be null, and toString then prints the word null as its first token.
 */
data class UserRestaurant(
    val id: Int?,
    val nickname: String,
    val vendorid: String,
    val vendorname: String,
    val isdefault: Boolean,
    val type: String?,
    val color: String?
) {
    // Space-separated field values instead of the generated data class format
    override fun toString(): String =
        "$id $nickname $vendorid $vendorname $isdefault $type $color"
}
