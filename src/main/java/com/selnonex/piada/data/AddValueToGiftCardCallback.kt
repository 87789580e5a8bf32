/*
 * Adapts the raw Volley response for adding gift card value, delegating all handling, including
 * whether onComplete or onError runs, to addValueToGiftCardHandleCallback.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.VolleyResponseObj

/**
 * Add value to gift card.
 */
internal class AddValueToGiftCardCallback(
        private val onComplete: (GiftCard?) -> Unit,
        private val onError: (String) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(volleyResponse: VolleyResponseObj) {
        DataProviderSingleton.addValueToGiftCardHandleCallback(onComplete, onError, volleyResponse)
    }
}
