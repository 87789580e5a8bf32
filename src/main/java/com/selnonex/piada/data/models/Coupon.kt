/*
 * Pairs a coupon code with its description; neither may be null.
 */
package com.selnonex.piada.data.models

data class Coupon(
    val couponcode: String,
    val description: String
)
