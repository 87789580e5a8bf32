/*
 * Holds one ordered item line with product id, quantity, selling price, recipient, optional
 * instructions and nested modifiers.
 */
package com.selnonex.piada.data.models

data class OrderDetailItem(
        val productId: Int,
        val specialInstructions: String?,
        val quantity: Int,
        val recipientName: String,
        val description: String,
        val sellingPrice: Double,
        val modifiers: List<OrderDetailItemModifier>
)
