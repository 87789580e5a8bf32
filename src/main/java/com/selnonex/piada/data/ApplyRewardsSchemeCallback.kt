package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.LoyaltyScheme

/**
 * Callback when the list of available loyalty schemes have been retrieved. Uses the membership of
 * the first scheme to retrieve the list of available loyalty rewards that can be applied to the
 * basket.
 * @see ApplyRewardsListCallback
 */
internal class ApplyRewardsSchemeCallback(
        private val onError: (String) -> Unit,
        private val singleton: DataProviderSingleton,
        private val persistedAuth: String,
        private val onComplete: (Basket) -> Unit) : (List<LoyaltyScheme>?) -> Unit {
    override fun invoke(it: List<LoyaltyScheme>?) {
        // Only the first scheme's membership is used, even when several schemes are returned.
        if (it != null && it.isNotEmpty()) {
            val membership = it.first().membership
            // Any throw while reading the id is reported once as an error message.
            val membershipId: String? = try {
                membership.id
            } catch (e: Throwable) {
                onError("An error occurred and your rewards could not be redeemed.")
                return
            }
            if (membershipId != null) {
                // A current basket must be set; the !! throws otherwise.
                singleton.qualifyingRewardsForBasket(
                        bid = singleton.currentBasket!!.id,
                        mid = membershipId,
                        authToken = persistedAuth,
                        onComplete = ApplyRewardsListCallback(singleton, persistedAuth, onError, onComplete),
                        onError = ForwardRewardsErrorCallback(onError))
            } else {
                onError("An error occurred and your rewards could not be redeemed.")
            }
        } else {
            // A null list and an empty list are reported the same way.
            onError("There were no rewards eligible to be applied to the bag.")
        }
    }
}
