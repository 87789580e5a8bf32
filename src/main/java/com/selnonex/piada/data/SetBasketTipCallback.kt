/*
 * Makes the basket given at construction the current basket and passes it to onComplete; invoke's
 * own basket argument is not read.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

public class SetBasketTipCallback(private val dataProvider: DataProviderSingleton, private val basket: Basket, private val onComplete: (Basket) -> Unit) : (Basket) -> Unit {
    override fun invoke(it: Basket) {
        dataProvider.currentBasket = basket
        onComplete(basket)
    }
}
