/*
 * Hands the Volley response from an add-gift-card request to
 * DataProviderSingleton.addGiftCardHandleCallback, which decides whether onComplete or onError
 * runs.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.VolleyResponseObj

/**
 * Handles the response to adding a gift card.
 */
internal class GiftCardAddedCallback(
        private val onComplete: (GiftCard?) -> Unit,
        private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        DataProviderSingleton.addGiftCardHandleCallback(onComplete, onError, it)
    }
}
