/*
 * Logs each ErrorResponse at debug level under the tag >>API, then hands it to onComplete in a
 * VolleyResponseObj with null first argument.
 */
package com.selnonex.piada.data

import android.util.Log
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

internal class ValidateBasketError(
    private val onComplete: (VolleyResponseObj) -> Unit
) : (ErrorResponse) -> Unit {

    override fun invoke(it: ErrorResponse) {
        Log.d(">>API", it.toString())
        onComplete(VolleyResponseObj(null, it))
    }

}
