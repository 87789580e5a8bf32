/*
 * Wraps the response string as VolleyResponseObj(string, null) and passes it to onComplete,
 * leaving the error slot null.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class PiadaApiGetAllUserSubscriptionsSuccess(private val onComplete: (VolleyResponseObj) -> Unit) :
        (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it, null))
    }

}
