/*
 * Forwards an ErrorResponse to onComplete as VolleyResponseObj(null, error), so callers read
 * success and failure from one object type.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class PiadaApiCreateUserError(private val onComplete: (VolleyResponseObj) -> Unit) :
        (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
