/*
 * Routes a chosen restaurant: one more than 5 miles away, such as 7.2, goes to promptDistant,
 * while one at 5 or less, or with no distance, is set directly.
 */
package com.selnonex.piada.ui.ordering.locations

import android.view.View
import com.selnonex.piada.data.models.Restaurant

internal class SelectedUserRestaurantHandler
    (private val locations: Locations, private val view: View) : (Restaurant) -> Unit {
    override fun invoke(it: Restaurant) {
        if(it.milesaway != null && it.milesaway!! > 5f) {
            locations.promptDistant(view, it)
        }
        else{
            locations.setRestaurant(view, it, null)
        }
    }

}
