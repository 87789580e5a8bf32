/*
 * Hands the cancel-auto-reload response and both caller handlers to a static handler on
 * DataProviderSingleton, which turns it into a gift card result or an error message.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.VolleyResponseObj

class CancelGiftCardAutoReloadCallback(
    private val onComplete: (GiftCard?) -> Unit,
    private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(giftCardObj: VolleyResponseObj) {
        DataProviderSingleton.cancelGiftCardAutoReloadHandleCallback(
            onComplete,
            onError,
            giftCardObj
        )
    }
}
