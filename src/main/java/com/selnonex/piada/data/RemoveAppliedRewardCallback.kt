/*
 * Stores the basket given at construction, not the one the call delivers, as current, then reports
 * success with true.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

public class RemoveAppliedRewardCallback(private val dataProvider: DataProviderSingleton, private val basket: Basket, private val onComplete: (Boolean) -> Unit) : (Basket) -> Unit {
    override fun invoke(it: Basket) {
        dataProvider.currentBasket = basket
        onComplete(true)
    }
}
