/*
 * Function object that forwards a VolleyResponseObj and one completion lambda to the companion's
 * getOrderStatusByIdHandleCallback.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getOrderStatusByIdHandleCallback
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.VolleyResponseObj

internal class OrderStatusByIdCallback(
    private val onComplete: (RecentOrder?) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        getOrderStatusByIdHandleCallback(
            onComplete,
            it
        )
    }
}
