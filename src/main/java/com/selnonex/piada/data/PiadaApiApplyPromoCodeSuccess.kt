/*
 * Calls onComplete with VolleyResponseObj holding the response string first and null where an
 * error would go.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class PiadaApiApplyPromoCodeSuccess(private val onComplete: (VolleyResponseObj) -> Unit) :
        (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it.toString(), null))
    }

}
