/*
 * Passes the response string through to onComplete inside VolleyResponseObj(string, null), with no
 * error.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

class PiadaApiClaimCatalogRewardSuccess(private val onComplete: (VolleyResponseObj) -> Unit) :
    (String) -> Unit {
    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it, null))
    }

}
