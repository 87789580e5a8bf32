/*
 * Wraps the response string as VolleyResponseObj(string, null) and hands it to onComplete, leaving
 * the error slot null.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class PiadaApiAddGiftCardSuccess(private val onComplete: (VolleyResponseObj) -> Unit) :
        (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it, null))
    }

}
