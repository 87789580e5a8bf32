/*
 * Passes the response string to onComplete inside a VolleyResponseObj whose second argument is
 * null.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class PastaPortalLinksResponseHandler(private val onComplete: (VolleyResponseObj) -> Unit) :
    (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it, null))
    }
}
