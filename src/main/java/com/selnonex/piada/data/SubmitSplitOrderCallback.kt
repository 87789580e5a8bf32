/*
 * Forwards each split-order response to DataProviderSingleton.submitSplitOrderHandleCallback with
 * the singleton, onComplete for a possibly null OrderConfirmation, and onError.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.OrderConfirmation
import com.selnonex.piada.data.models.VolleyResponseObj

class SubmitSplitOrderCallback(
  private val currentHandoffMode: String,
  private val singleton: DataProviderSingleton,
  private val onComplete: (OrderConfirmation?) -> Unit,
  private val onError: (String?) -> Unit
) : (VolleyResponseObj) -> Unit {
  override fun invoke(returnedResponse: VolleyResponseObj) {
    // The handoff mode is fixed when this callback is built, so the handler gets that captured
    // value.
    DataProviderSingleton.submitSplitOrderHandleCallback(
      currentHandoffMode, singleton, onComplete, onError, returnedResponse
    )
  }
}
