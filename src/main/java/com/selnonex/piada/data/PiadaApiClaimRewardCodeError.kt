/*
 * Places the ErrorResponse in the second slot of a VolleyResponseObj, with null first, and sends
 * it to onComplete.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class PiadaApiClaimRewardCodeError(private val onComplete: (VolleyResponseObj) -> Unit) :
    (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
