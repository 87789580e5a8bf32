/*
 * Defines a Room table row for a saved restaurant, pairing a nickname with a vendor id and name, a
 * default flag, and an optional type and color.
 */
package com.selnonex.piada.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room generates the id on insert when it is null because autoGenerate is set, and queries must
 * use the prefixed column names user_restaurant_id and user_restaurant_vendor_id.
 */
@Entity(tableName = "user_restaurants")
data class UserRestaurant(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "user_restaurant_id") val id: Int?,
    val nickname: String,
    @ColumnInfo(name = "user_restaurant_vendor_id") val vendorid: String,
    val vendorname: String,
    val isdefault: Boolean,
    val type: String?,
    val color: String?
) {
    // Space-separated field values instead of the generated data class format
    override fun toString(): String =
        "$id $nickname $vendorid $vendorname $isdefault $type $color"
}
