/*
 * Delivers a successful set guest arrived reply to onComplete as a VolleyResponseObj.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

/**
 * Success response for set guest arrived
 */
internal class PiadaApiSetGuestArrivedSuccessCallback(
    private val onComplete: (VolleyResponseObj) -> Unit
) : kotlin.Function1<String, Unit> {
    /**
     * The reply text is placed in the first slot and the error slot is null.
     */
    override fun invoke(response: String) {
        onComplete(VolleyResponseObj(response, null))
    }
}
