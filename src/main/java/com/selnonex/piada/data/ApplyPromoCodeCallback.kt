/*
 * After a promo code request completes, makes the basket captured at construction current and
 * passes it on; the invoked basket is unused.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

/**
 * Apply promo code to basket.
 */
internal class ApplyPromoCodeCallback(private val singleton: DataProviderSingleton,
                                      private val basket: Basket, private val onComplete: (Basket) -> Unit) :
        (Basket) -> Unit {
    override fun invoke(it: Basket) {
        singleton.currentBasket = basket
        onComplete(basket)
    }
}
