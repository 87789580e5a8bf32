/*
 * Turns a response-body callback into a call of the caller's completion callback.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

internal class UserChallengesSuccess(
    private val onComplete: (VolleyResponseObj) -> Unit
) : (String) -> Unit {
    /**
     * Wraps the body text in a VolleyResponseObj whose error slot is null.
     */
    override fun invoke(responseBody: String) {
        onComplete.invoke(VolleyResponseObj(responseBody.toString(), null))
    }
}
