/*
 * Wraps an ErrorResponse as VolleyResponseObj(null, error) and passes it to onComplete, so
 * failures reach the same callback type as successes.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class PiadaApiAddGiftCardError(private val onComplete: (VolleyResponseObj) -> Unit) :
        (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
