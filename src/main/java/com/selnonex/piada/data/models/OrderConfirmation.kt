/*
 * Holds an order's confirmed details as returned after placement: vendor, times, reference, total
 * and products.
 */
package com.selnonex.piada.data.models

data class OrderConfirmation(
    val id: String,
    val oloid: String,
    val vendorname: String,
    val vendorid: String,
    var deliverymode: String,
    val readytime: String,
    val timeplaced: String,
    val orderref: String,
    val total: Double,
    val products: List<BasketItem>,
) {
    /**
     * Joins only id, vendor name, mode, ready time and total, with two spaces before the total.
     */
    override fun toString(): String {
        return "$id $vendorname $deliverymode $readytime  $total"
    }
}
