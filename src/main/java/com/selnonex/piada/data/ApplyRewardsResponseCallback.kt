package com.selnonex.piada.data

import com.google.gson.Gson
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.VolleyResponseObj

/**
 * Callback when the Olo API responds to an add rewards request. Triggers a separate async
 * request to rebuild the basket after adding rewards.
 */
internal class ApplyRewardsResponseCallback(
        private val singleton: DataProviderSingleton,
        private val onError: (String) -> Unit,
        private val onComplete: (Basket) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        if (it.data != null) {
            // Success carries basket JSON, which is rebuilt with inventory before it becomes
            // current.
            val basket: Basket = Gson().fromJson(it.data, Basket::class.java)
            singleton.buildBasket(basket, persisting = true, onComplete = ApplyRewardsBasketCallback(singleton, basket, onComplete))
        } else if (it.error?.message != null) {
            onError(it.error.message!!)
        } else {
            onError("An error occurred and your rewards could not be redeemed.")
        }
    }
}
