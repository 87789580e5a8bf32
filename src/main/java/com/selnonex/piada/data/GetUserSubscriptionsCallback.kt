/*
 * Forwards a subscriptions response, with the stored completion handler, to
 * DataProviderSingleton.getUserSubscriptionsHandleCallback, which
 * GetUserSubscriptionsSecondCallback also calls.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Subscription
import com.selnonex.piada.data.models.VolleyResponseObj

public class GetUserSubscriptionsCallback(private val onComplete: (List<Subscription>?) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        DataProviderSingleton.getUserSubscriptionsHandleCallback(onComplete, it)
    }
}
