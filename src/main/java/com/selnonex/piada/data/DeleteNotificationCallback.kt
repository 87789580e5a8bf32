/*
 * Passes the notification deletion response to DataProviderSingleton, which reports a nullable
 * Boolean through a single completion handler.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class DeleteNotificationCallback(
    private val onComplete: (Boolean?) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(responseObj: VolleyResponseObj) {
        DataProviderSingleton.deleteNotificationHandleCallback(onComplete, responseObj)
    }
}
