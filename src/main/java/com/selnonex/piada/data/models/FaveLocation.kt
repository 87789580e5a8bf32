package com.selnonex.piada.data.models

/**
 * A data class for a fave location.
 *
 * @property id The id of a fave location.
 * @property vendorid The vendorId related to a fave location.
 * @property vendorname The name of a location.
 * @property isdefault Whether the fave location is the default.
 */
data class FaveLocation(
    val id: String,
    val vendorid: String,
    val vendorname: String,
    val isdefault: Boolean
) {
    /**
     * Omits isdefault; id 1, vendorid 7 and vendorname Main print as "1, 7 Main".
     */
    override fun toString(): String = "$id, $vendorid $vendorname"
}
