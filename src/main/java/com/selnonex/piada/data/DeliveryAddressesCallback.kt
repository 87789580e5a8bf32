/*
 * Function object that forwards a VolleyResponseObj and one completion lambda to the companion's
 * getDeliveryAddressesHandleCallback.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getDeliveryAddressesHandleCallback
import com.selnonex.piada.data.models.DeliveryAddress
import com.selnonex.piada.data.models.VolleyResponseObj

internal class DeliveryAddressesCallback(
    private val onComplete: (List<DeliveryAddress>?) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        getDeliveryAddressesHandleCallback(
            onComplete,
            it
        )
    }
}
