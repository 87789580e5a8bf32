/*
 * Wraps each ErrorResponse as VolleyResponseObj(null, error) and passes it on, giving onComplete
 * one result type for both outcomes.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class PiadaApiClaimCatalogRewardError(private val onComplete: (VolleyResponseObj) -> Unit) :
    (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
