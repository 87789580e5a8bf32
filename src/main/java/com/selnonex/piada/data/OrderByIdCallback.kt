/*
 * Function object that forwards a VolleyResponseObj to the companion's getOrderByIdHandleCallback,
 * together with a lambda taking a nullable OrderDetail and an error lambda.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getOrderByIdHandleCallback
import com.selnonex.piada.data.models.OrderDetail
import com.selnonex.piada.data.models.VolleyResponseObj

internal class OrderByIdCallback(
    private val onComplete: (OrderDetail?) -> Unit,
    private val onError: (String) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        getOrderByIdHandleCallback(
            onComplete,
            onError,
            it
        )
    }
}
