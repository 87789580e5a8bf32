/*
 * Keeps a basket created from a recent order as the current basket, then passes it to the caller.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

class CreateBasketFromRecentHandleCallback(
    private val singleton: DataProviderSingleton,
    private val onComplete: (Basket) -> Unit
) : (Basket) -> Unit {
    override fun invoke(basket: Basket) {
        singleton.currentBasket = basket
        // Also saves the basket id under the basket_id preference key, on top of the in-memory
        // copy.
        singleton.setSharedPreferenceVal("basket_id", basket.id)
        onComplete(basket)
    }
}
