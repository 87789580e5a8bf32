/*
 * Passes a String to onComplete as the first VolleyResponseObj argument, with the second set to
 * null.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

internal class SetTimeWantedSuccess(
    private val onComplete: (VolleyResponseObj) -> Unit
) : (String) -> Unit {

    override fun invoke(it: String) {
        onComplete(VolleyResponseObj(it.toString(), null))
    }

}
