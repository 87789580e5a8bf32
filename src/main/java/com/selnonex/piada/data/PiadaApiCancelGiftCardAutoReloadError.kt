/*
 * Converts an incoming ErrorResponse into VolleyResponseObj(null, error) and forwards it, so
 * onComplete sees failures in the same type as successes.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class PiadaApiCancelGiftCardAutoReloadError(private val onComplete: (VolleyResponseObj) -> Unit) :
        (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
