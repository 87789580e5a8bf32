/*
 * Hands the create-favorite response and both handlers to DataProviderSingleton, which reports the
 * favorites list (possibly null) or an error message.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Favorite
import com.selnonex.piada.data.models.VolleyResponseObj

class CreateUserFavoriteCallback(
    private val onComplete: (List<Favorite>?) -> Unit,
    private val onError: (String) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(responseObj: VolleyResponseObj) {
        DataProviderSingleton.createUserFavoriteHandleCallback(onComplete, onError, responseObj)
    }
}
