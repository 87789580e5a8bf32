/*
 * Hands the order-cancellation response and both handlers to DataProviderSingleton, which reports
 * either the cancelled order (possibly null) or an error message.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.VolleyResponseObj

class CancelOrderByIdCallback(
    private val onComplete: (RecentOrder?) -> Unit,
    private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(recentOrderObj: VolleyResponseObj) {
        DataProviderSingleton.cancelOrderByIdHandleCallback(onComplete, onError, recentOrderObj)
    }
}
