/*
 * Wraps the response string in VolleyResponseObj(string, null) and passes it to onComplete, with
 * no error attached.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class PiadaApiCreateUserSuccess(private val onComplete: (VolleyResponseObj) -> Unit) :
        (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it, null))
    }

}
