/*
 * Passes the catalog-reward claim response and both handlers to DataProviderSingleton, which
 * yields an optional string or an error message.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class ClaimCatalogRewardCallback(
    private val onComplete: (String?) -> Unit,
    private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(respObj: VolleyResponseObj) {
        DataProviderSingleton.claimCatalogRewardHandleCallback(onComplete, onError, respObj)
    }
}
