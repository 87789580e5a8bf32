/*
 * Wraps the body of a successful remove reward code reply in a VolleyResponseObj for onComplete.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

/**
 * Success response for remove reward code
 */
internal class PiadaApiRemoveRewardCodeSuccessCallback(
    private val onComplete: (VolleyResponseObj) -> Unit
) : kotlin.Function1<String, Unit> {
    /**
     * The response text fills the first slot and the error slot is null.
     */
    override fun invoke(response: String) {
        onComplete(VolleyResponseObj(response.toString(), null))
    }
}
