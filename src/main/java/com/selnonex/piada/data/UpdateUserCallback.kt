/*
 * Hands each user-update response to the singleton's handler, with onComplete taking the resulting
 * User and onError a possibly null message.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.VolleyResponseObj

class UpdateUserCallback(
  private val onComplete: (User) -> Unit,
  private val onError: (String?) -> Unit
) : (VolleyResponseObj) -> Unit {
  override fun invoke(returnedResponse: VolleyResponseObj) {
    DataProviderSingleton.updateUserHandleCallback(onComplete, onError, returnedResponse)
  }
}
