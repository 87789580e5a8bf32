/*
 * Ignores the restaurant list it receives; its arrival only triggers the singleton's
 * persistBasket, whose result is discarded.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Restaurant

/**
 * @suppress
 */
internal class RestaurantListCallback(private val singleton: DataProviderSingleton) :
        (List<Restaurant>) -> Unit {
    override fun invoke(it: List<Restaurant>) {
        singleton.persistBasket(NoOpBasketCallback)
    }
}
