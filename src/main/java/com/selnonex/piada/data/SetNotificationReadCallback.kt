/*
 * Passes each raw response and onComplete to the singleton's notification-read handler; onComplete
 * accepts a possibly null notification list.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Notification
import com.selnonex.piada.data.models.VolleyResponseObj

class SetNotificationReadCallback(
  private val onComplete: (List<Notification>?) -> Unit
) : (VolleyResponseObj) -> Unit {
  override fun invoke(returnedResponse: VolleyResponseObj) {
    DataProviderSingleton.setNotificationReadHandleCallback(onComplete, returnedResponse)
  }
}
