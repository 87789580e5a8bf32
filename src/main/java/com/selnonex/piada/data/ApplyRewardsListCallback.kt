package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.LoyaltyReward

/**
 * Callback when the list of available rewards from the Olo API has been retrieved. Calls to
 * apply the first reward found in the available rewards list.
 * @see ApplyRewardsResponseCallback
 */
internal class ApplyRewardsListCallback(
        private val singleton: DataProviderSingleton,
        private val persistedAuth: String,
        private val onError: (String) -> Unit,
        private val onComplete: (Basket) -> Unit) : (List<LoyaltyReward>?) -> Unit {
    override fun invoke(it: List<LoyaltyReward>?) {
        // Only the first reward is applied, even when several are eligible.
        if (it != null && it.isNotEmpty()) {
            val firstEligibleReward = it.first()
            // A current basket must be set; the !! throws otherwise.
            OloApi.applyAvailableRewardsForBasket(
                    bid = singleton.currentBasket!!.id,
                    membershipid = firstEligibleReward.membershipid,
                    reference = firstEligibleReward.reference,
                    authToken = persistedAuth,
                    onComplete = ApplyRewardsResponseCallback(singleton, onError, onComplete))
        } else {
            // A null list and an empty list are reported the same way.
            onError("There were no rewards eligible to be applied to the bag.")
        }
    }
}
