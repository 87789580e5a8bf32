/*
 * Saves the received basket as dataProvider's current basket before calling onComplete with it, so
 * the handler already sees the update.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

public class PersistBasketCallback(private val dataProvider: DataProviderSingleton, private val onComplete: (Basket) -> Unit) : (Basket) -> Unit {
    override fun invoke(it: Basket) {
        dataProvider.currentBasket = it
        onComplete(it)
    }

}
