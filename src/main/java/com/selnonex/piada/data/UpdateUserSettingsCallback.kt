/*
 * Hands each settings-update response to the singleton's settings handler, with onComplete taking
 * a User and onError a message string.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.VolleyResponseObj

class UpdateUserSettingsCallback(
  private val onComplete: (User) -> Unit,
  private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
  override fun invoke(returnedResponse: VolleyResponseObj) {
    DataProviderSingleton.updateUserSettingsHandleCallback(onComplete, onError, returnedResponse)
  }
}
