/*
 * Delivers the response string to onComplete as VolleyResponseObj(string, null), with no error
 * set.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class PiadaApiGetAliveUserSubscriptionsSuccess(private val onComplete: (VolleyResponseObj) -> Unit) :
        (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it, null))
    }

}
