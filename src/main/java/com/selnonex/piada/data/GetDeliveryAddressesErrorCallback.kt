/*
 * Wraps the received ErrorResponse in a VolleyResponseObj with null first and the error second,
 * then forwards it to onComplete.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

internal class GetDeliveryAddressesErrorCallback(
    private val onComplete: (VolleyResponseObj) -> Unit
) : (ErrorResponse) -> Unit {

    override fun invoke(error: ErrorResponse) {
        val response = VolleyResponseObj(null, error)
        onComplete(response)
    }
}
