/*
 * Forwards a rewards response, with the stored completion handler, to DataProviderSingleton's
 * rewards handler; errors get no separate handler here.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.data.models.VolleyResponseObj

class GetUserRewardsCallback(private val onComplete: (List<Reward>?) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        DataProviderSingleton.getUserRewardsHandleCallback(onComplete, it)
    }
}
