/*
 * Turns a remove promo code failure into a VolleyResponseObj for the caller's onComplete handler.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse

/**
 * Error response for remove promo code
 */
internal class PiadaApiRemovePromoCodeErrorCallback(
    private val onComplete: (VolleyResponseObj) -> Unit
) : kotlin.Function1<ErrorResponse, Unit> {
    /**
     * The response slot stays null and the ErrorResponse fills the error slot, so the receiver can
     * detect the failure.
     */
    override fun invoke(error: ErrorResponse) {
        onComplete(VolleyResponseObj(null, error))
    }
}
