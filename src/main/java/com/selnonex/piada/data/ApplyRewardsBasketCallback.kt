package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

/**
 * Callback when the basket has been rebuilt after applying rewards. Stores the basket returned by
 * the rewards request as the current basket.
 */
internal class ApplyRewardsBasketCallback(
        private val singleton: DataProviderSingleton,
        private val basket: Basket,
        private val onComplete: (Basket) -> Unit
) : (Basket) -> Unit {
    /**
     * Stores and reports the basket parsed from the rewards response, given at construction.
     */
    override fun invoke(it: Basket) {
        singleton.currentBasket = basket
        onComplete(basket)
    }
}
