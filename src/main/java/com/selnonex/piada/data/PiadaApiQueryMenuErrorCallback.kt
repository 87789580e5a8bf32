/*
 * Adapts a queryMenu failure into a VolleyResponseObj and forwards it to the supplied onComplete
 * handler.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

/**
 * Error response for queryMenu
 */
internal class PiadaApiQueryMenuErrorCallback(
    private val onComplete: (VolleyResponseObj) -> Unit
) : kotlin.Function1<ErrorResponse, Unit> {
    /**
     * The first slot is null and the error fills the second, so the receiver can tell this failure
     * apart from a success.
     */
    override fun invoke(error: ErrorResponse) {
        onComplete(VolleyResponseObj(null, error))
    }
}
