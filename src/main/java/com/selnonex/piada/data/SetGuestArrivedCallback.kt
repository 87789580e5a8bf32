/*
 * Forwards each raw response, with both handlers, to
 * DataProviderSingleton.setGuestArrivedHandleCallback, which is left to interpret it.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class SetGuestArrivedCallback(
  private val onComplete: (Boolean) -> Unit,
  private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
  override fun invoke(returnedResponse: VolleyResponseObj) {
    DataProviderSingleton.setGuestArrivedHandleCallback(onComplete, onError, returnedResponse)
  }
}
