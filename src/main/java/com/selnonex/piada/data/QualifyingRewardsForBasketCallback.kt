/*
 * Turns a loyalty-rewards response into either the list of qualifying rewards or an error message.
 */
package com.selnonex.piada.data

import com.google.gson.Gson
import com.selnonex.piada.data.models.LoyaltyReward
import com.selnonex.piada.data.models.LoyaltyRewardWrapper
import com.selnonex.piada.data.models.VolleyResponseObj

public class QualifyingRewardsForBasketCallback(private val onComplete: (List<LoyaltyReward>?) -> Unit, private val onError: (String) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        // Data takes precedence: when present it is parsed, even if an error is also set.
        if (it.data != null) {
            val rewardWrapper = Gson().fromJson(it.data, LoyaltyRewardWrapper::class.java)
            onComplete(rewardWrapper.rewards)
        } else if (it.error != null && it.error.message != null) {
            onError(it.error.message!!)
        } else {
            // Reached when there is neither data nor an error message, so failures still report
            // text.
            onError("An error occurred.")
        }
    }
}
