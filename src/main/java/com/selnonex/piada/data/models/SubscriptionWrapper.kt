/*
 * Wraps the subscriptions list in a reassignable, non-null property.
 */
package com.selnonex.piada.data.models

data class SubscriptionWrapper(
    var subscriptions: List<Subscription>
)
