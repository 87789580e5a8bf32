/*
 * Forwards the response string to onComplete as VolleyResponseObj(string, null), with the error
 * slot left null.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class PiadaApiCancelGiftCardAutoReloadSuccess(private val onComplete: (VolleyResponseObj) -> Unit) :
        (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it, null))
    }

}
