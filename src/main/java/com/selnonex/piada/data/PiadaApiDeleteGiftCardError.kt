/*
 * Turns the received ErrorResponse into VolleyResponseObj(null, error) and calls onComplete with
 * it, mirroring the paired success handler's result type.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class PiadaApiDeleteGiftCardError(private val onComplete: (VolleyResponseObj) -> Unit) :
        (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
