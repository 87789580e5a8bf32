/*
 * Delivery address where every field, id included, is a nullable string.
 */
package com.selnonex.piada.data.models

data class DeliveryAddress(
    val building: String?,
    val city: String?,
    val id: String?,
    val isdefault: String?,
    val phonenumber: String?,
    val specialinstructions: String?,
    val streetaddress: String?,
    val zipcode: String?
) {
    /**
     * Id and street joined by a space; null parts print as null.
     */
    override fun toString(): String {
        return id + " " + streetaddress
    }
}
