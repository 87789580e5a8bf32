/*
 * Function object that forwards a VolleyResponseObj and one completion lambda to the companion's
 * getUserFavoritesHandleCallback.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.DataProviderSingleton.Companion.getUserFavoritesHandleCallback
import com.selnonex.piada.data.models.Favorite
import com.selnonex.piada.data.models.VolleyResponseObj

internal class UserFavoritesCallback(
    private val onComplete: (List<Favorite>?) -> Unit,
) : (VolleyResponseObj) -> Unit {
    override fun invoke(it: VolleyResponseObj) {
        getUserFavoritesHandleCallback(
            onComplete,
            it
        )
    }
}
