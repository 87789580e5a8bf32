/*
 * Makes each basket a basket request delivers current on the singleton before forwarding it, so
 * onComplete already sees it.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

/**
 * Requests basket callback.
 */
internal class AsyncRequestBasketCallback(
        private val singleton: DataProviderSingleton,
        private val onComplete: (Basket) -> Unit) : (Basket) -> Unit {
    override fun invoke(it: Basket) {
        singleton.currentBasket = it
        onComplete(it)
    }
}
