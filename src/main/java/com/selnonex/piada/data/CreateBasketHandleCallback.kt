/*
 * Keeps a newly created basket as the current basket and saves its id, but tells the caller only
 * true, never the basket itself.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

class CreateBasketHandleCallback(
    private val singleton: DataProviderSingleton,
    private val onComplete: (Boolean) -> Unit
) : (Basket) -> Unit {
    override fun invoke(basket: Basket) {
        singleton.currentBasket = basket
        singleton.setSharedPreferenceVal("basket_id", basket.id)
        onComplete(true)
    }
}
