/*
 * Records a product's name, quantity and total cost; the total is stored as given, not derived
 * from quantity.
 */
package com.selnonex.piada.data.models

data class Product(
    val name: String,
    val quantity: Int,
    val totalCost: Double
)
