/*
 * Function object that forwards a VolleyResponseObj and one completion lambda to the companion's
 * getUserChallengesHandleCallback.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getUserChallengesHandleCallback
import com.selnonex.piada.data.models.Challenge
import com.selnonex.piada.data.models.VolleyResponseObj

internal class UserChallengesCallback(
    private val onComplete: (List<Challenge>?) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        getUserChallengesHandleCallback(
            onComplete,
            it
        )
    }
}
