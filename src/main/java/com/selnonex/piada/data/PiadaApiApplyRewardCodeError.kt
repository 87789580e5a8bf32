/*
 * Hands onComplete a VolleyResponseObj whose first slot is null and whose second holds the
 * ErrorResponse it received.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class PiadaApiApplyRewardCodeError(private val onComplete: (VolleyResponseObj) -> Unit) :
    (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
