/*
 * Wraps an ErrorResponse in a VolleyResponseObj, first argument null, and passes it to onComplete.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

class FeatureImageErrorHandler(private val onComplete: (VolleyResponseObj) -> Unit) :
    (ErrorResponse) -> Unit {
    override fun invoke(it: ErrorResponse) {
        onComplete(VolleyResponseObj(null, it))
    }
}
