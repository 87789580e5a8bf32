/*
 * Routes each auto-reload update response to the singleton's gift-card handler with onComplete,
 * which takes a possibly null GiftCard, and onError.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.VolleyResponseObj

class UpdateGiftCardAutoReloadCallback(
  private val onComplete: (GiftCard?) -> Unit,
  private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
  override fun invoke(returnedResponse: VolleyResponseObj) {
    DataProviderSingleton.updateGiftCardAutoReloadHandleCallback(onComplete, onError, returnedResponse)
  }
}
