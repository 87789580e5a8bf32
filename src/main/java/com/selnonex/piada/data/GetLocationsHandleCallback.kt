/*
 * Extension that saves fetched restaurants through restaurantDao.insertAll, first copying the list
 * into a mutable one.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Restaurant

internal fun DataProviderSingleton.getLocationsHandleCallback(
    locations: List<Restaurant>,
) {
    restaurantDao.insertAll(locations.toMutableList())
}
