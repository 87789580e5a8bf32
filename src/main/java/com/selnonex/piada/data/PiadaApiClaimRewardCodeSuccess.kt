/*
 * Sends onComplete a VolleyResponseObj with the response string first and null in the error
 * position.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class PiadaApiClaimRewardCodeSuccess(private val onComplete: (VolleyResponseObj) -> Unit) :
    (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it, null))
    }

}
