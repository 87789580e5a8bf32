/*
 * Function object that forwards a VolleyResponseObj and one completion lambda to the companion's
 * getPastaPortalNotificationsHandleCallback.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getPastaPortalNotificationsHandleCallback
import com.selnonex.piada.data.models.Notification
import com.selnonex.piada.data.models.VolleyResponseObj

internal class PastaPortalNotificationsCallback(
    private val onComplete: (List<Notification>?) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        getPastaPortalNotificationsHandleCallback(
            onComplete,
            it
        )
    }
}
