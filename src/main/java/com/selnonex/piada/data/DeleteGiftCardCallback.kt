/*
 * Passes the gift card deletion response and both handlers to DataProviderSingleton, which reports
 * a nullable Boolean or an error message.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class DeleteGiftCardCallback(
    private val onComplete: (Boolean?) -> Unit,
    private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(giftCardObj: VolleyResponseObj) {
        DataProviderSingleton.deleteGiftCardHandleCallback(onComplete, onError, giftCardObj)
    }
}
