/*
 * Pairs a Basket payment method type with an untyped, nullable payment object and an amount.
 */
package com.selnonex.piada.data.models

data class PaymentMethod(
        val method: Basket.paymentMethodType,
        val payment: Any?,
        val amount: Double
)
