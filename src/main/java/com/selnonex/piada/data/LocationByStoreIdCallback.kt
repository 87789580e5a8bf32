/*
 * Searches a list of restaurants for one whose extref equals the stored sid. It passes that
 * restaurant to onComplete, or sends "Could not find location." to onError when nothing matches.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Restaurant

internal class LocationByStoreIdCallback(
    private val onComplete: (Restaurant) -> Unit,
    private val onError: (String) -> Unit,
    private val sid: String,
) : (List<Restaurant>) -> Unit {
    override fun invoke(it: List<Restaurant>) {
        val restaurants = ArrayList<Restaurant>()
        it.forEach { restaurant ->
            if (restaurant.extref == sid) {
                restaurants.add(restaurant)
            }
        }

        // When several restaurants match, the last one wins: for extrefs [x, y, x] and sid x, the
        // third entry is chosen. An empty input gives null.
        val location = if (restaurants.size > 0) {
            restaurants.last()
        } else {
            null
        }
        location?.let {
            onComplete(location)
        }
            ?: onError("Could not find location.")
    }
}
