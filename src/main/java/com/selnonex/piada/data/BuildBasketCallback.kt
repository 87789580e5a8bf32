/*
 * Saves the received basket as the singleton's current basket, then passes that same basket on to
 * the caller's completion handler.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

class BuildBasketCallback(
    private val singleton: DataProviderSingleton,
    private val onComplete: (Basket) -> Unit
) : (Basket) -> Unit {
    override fun invoke(basket: Basket) {
        singleton.currentBasket = basket
        onComplete(basket)
    }
}
