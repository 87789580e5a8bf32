package com.selnonex.piada.data.models

/**
 * A data class representing a favorite object.
 *
 * @property id The id of the favorite record.
 * @property name The name of the item.
 * @property price The price of the item.
 * @property disabled Indicator for an item to be disabled.
 * @property online Indicator for an item online status.
 * @property vendorid The vendor related to an item.
 * @property vendorname The vendor name.
 * @property image An image of the item.
 */
data class Favorite(
    val id: String,
    val name: String,
    val price: Double,
    val disabled: Boolean,
    val online: Boolean,
    val vendorid: String,
    val vendorname: String,
    val image: String?
) {
    /**
     * Only id, name and price print; price is a Double, so id 1, name Bowl and price 8.5 give "1,
     * Bowl 8.5", not 8.50.
     */
    override fun toString(): String = "$id, $name $price"
}
