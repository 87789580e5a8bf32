/*
 * Holds one discount applied to a basket: its description, amount, type and coupon code.
 */
package com.selnonex.piada.data.models

data class BasketDiscount(
    var description: String,
    var amount: Double?,
    var type: String,
    var couponcode: String,
    var discounttype: String?
)
