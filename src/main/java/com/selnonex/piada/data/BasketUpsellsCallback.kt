/*
 * Wraps a success lambda and an error lambda in a function object that a request can call with its
 * VolleyResponseObj.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getBasketUpsellsHandleCallback
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.VolleyResponseObj

internal class BasketUpsellsCallback(
    private val onComplete: (List<MenuItem>) -> Unit,
    private val onError: (String) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        // Both lambdas and the raw response go unchanged to the companion handler, and this class
        // keeps no other state.
        getBasketUpsellsHandleCallback(
            onComplete,
            onError,
            it
        )
    }
}
