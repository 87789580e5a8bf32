/*
 * Reports success to onComplete for every response, without looking at its data or error fields.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.VolleyResponseObj

public class RegisterDeviceTokenCallback(private val onComplete: (Boolean) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        onComplete(true)
    }
}
