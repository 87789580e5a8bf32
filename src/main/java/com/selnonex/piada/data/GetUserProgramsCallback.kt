/*
 * Forwards a user-programs response, with the stored completion handler, to
 * DataProviderSingleton's programs handler; no error handler is taken here.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.UserProgram
import com.selnonex.piada.data.models.VolleyResponseObj

class GetUserProgramsCallback(private val onComplete: (List<UserProgram>?) -> Unit) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        DataProviderSingleton.getUserProgramsHandleCallback(onComplete, it)
    }
}
