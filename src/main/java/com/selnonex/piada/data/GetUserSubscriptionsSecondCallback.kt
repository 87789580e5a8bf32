/*
 * Works exactly like GetUserSubscriptionsCallback: it hands the response and its completion
 * handler to the same DataProviderSingleton subscriptions handler.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Subscription
import com.selnonex.piada.data.models.VolleyResponseObj

public class GetUserSubscriptionsSecondCallback(private val onComplete: (List<Subscription>?) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        DataProviderSingleton.getUserSubscriptionsHandleCallback(onComplete, it)
    }
}
