/*
 * Hands the response string to onComplete in a VolleyResponseObj with a null second argument.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class FullUserResponseHandler(private val onComplete: (VolleyResponseObj) -> Unit) :
    (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it, null))
    }
}
