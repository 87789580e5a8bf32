/*
 * Holds a tax label and its amount, both mutable properties.
 */
package com.selnonex.piada.data.models

data class BasketTax(
    var label: String,
    var tax: Double,
)
