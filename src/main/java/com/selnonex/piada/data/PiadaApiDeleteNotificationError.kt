/*
 * Wraps each ErrorResponse as VolleyResponseObj(null, error) before invoking onComplete, so one
 * callback handles both success and failure results.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class PiadaApiDeleteNotificationError(private val onComplete: (VolleyResponseObj) -> Unit) :
        (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
