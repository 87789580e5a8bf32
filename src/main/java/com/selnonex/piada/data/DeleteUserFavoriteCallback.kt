/*
 * Passes the favorite deletion response to DataProviderSingleton, which reports the favorites list
 * (possibly null) through a single completion handler, with no error handler.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Favorite
import com.selnonex.piada.data.models.VolleyResponseObj

class DeleteUserFavoriteCallback(
    private val onComplete: (List<Favorite>?) -> Unit
) : (VolleyResponseObj) -> Unit {
    override fun invoke(responseObj: VolleyResponseObj) {
        DataProviderSingleton.deleteUserFavoriteHandleCallback(onComplete, responseObj)
    }
}
