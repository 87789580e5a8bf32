/*
 * Holds the success and error handlers so a gift-card response can be passed, together with both,
 * to DataProviderSingleton's gift-card handler.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.VolleyResponseObj

class GetUserGiftCardsCallback(private val onComplete: (List<GiftCard>?) -> Unit, private val onError: (String) -> Unit) : (VolleyResponseObj) -> Unit {

    override fun invoke(it: VolleyResponseObj) {
        DataProviderSingleton.getUserGiftCardsHandleCallback(onComplete, onError, it)
    }
}
