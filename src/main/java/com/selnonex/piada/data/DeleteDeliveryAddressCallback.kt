/*
 * Passes the delivery-address deletion response to DataProviderSingleton, which reports a nullable
 * Boolean; there is no separate error handler here.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class DeleteDeliveryAddressCallback(
    private val onComplete: (Boolean?) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(respObj: VolleyResponseObj) {
        DataProviderSingleton.deleteDeliveryAddressHandleCallback(onComplete, respObj)
    }
}
