/*
 * Delivers the response string to onComplete inside VolleyResponseObj(string, null), leaving the
 * error slot null.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class PiadaApiApplyRewardCodeSuccess(private val onComplete: (VolleyResponseObj) -> Unit) :
    (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it.toString(), null))
    }

}
