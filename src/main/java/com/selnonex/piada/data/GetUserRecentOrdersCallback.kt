/*
 * Forwards a recent-orders response, together with the completion handler it was built with, to
 * DataProviderSingleton's recent-orders handler.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.VolleyResponseObj

class GetUserRecentOrdersCallback(private val onComplete: (List<RecentOrder>?) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        DataProviderSingleton.getUserRecentOrdersHandleCallback(onComplete, it)
    }
}
