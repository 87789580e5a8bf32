/*
 * Wraps the text of a successful set notification read reply in a VolleyResponseObj for
 * onComplete.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

/**
 * Success response for set notification read
 */
internal class PiadaApiSetNotificationReadSuccessCallback(
    private val onComplete: (VolleyResponseObj) -> Unit
) : kotlin.Function1<String, Unit> {
    /**
     * The response string occupies the first slot and the error slot stays null.
     */
    override fun invoke(response: String) {
        onComplete(VolleyResponseObj(response, null))
    }
}
