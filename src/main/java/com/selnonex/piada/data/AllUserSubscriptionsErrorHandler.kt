/*
 * Turns an ErrorResponse into a VolleyResponseObj with a null first argument and hands it to
 * onComplete.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class AllUserSubscriptionsErrorHandler(private val onComplete: (VolleyResponseObj) -> Unit) :
    (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
