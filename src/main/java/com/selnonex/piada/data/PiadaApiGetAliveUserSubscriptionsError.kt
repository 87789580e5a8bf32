/*
 * Converts an ErrorResponse into VolleyResponseObj(null, error) and forwards it, letting
 * onComplete treat failures like the success handler's results.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class PiadaApiGetAliveUserSubscriptionsError(private val onComplete: (VolleyResponseObj) -> Unit) :
        (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
