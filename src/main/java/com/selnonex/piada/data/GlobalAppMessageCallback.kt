/*
 * Function object that forwards a VolleyResponseObj and an AppMessage lambda to the companion's
 * getGlobalAppMessageHandleCallback.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getGlobalAppMessageHandleCallback
import com.selnonex.piada.data.models.AppMessage
import com.selnonex.piada.data.models.VolleyResponseObj

internal class GlobalAppMessageCallback(
    private val onComplete: (AppMessage) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        getGlobalAppMessageHandleCallback(
            onComplete,
            it
        )
    }
}
