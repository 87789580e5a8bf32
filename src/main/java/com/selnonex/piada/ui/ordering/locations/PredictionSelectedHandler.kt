/*
 * Handles a fetched place by storing the response's place in the shared ref, even when it is null.
 * Only if that place has a location does it move the map there and have the view model filter
 * restaurants by that origin.
 */
package com.selnonex.piada.ui.ordering.locations

import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import kotlin.jvm.internal.Ref

internal class PredictionSelectedHandler (private val place: Ref.ObjectRef<Place?>, private val locations: Locations) :
    (FetchPlaceResponse) -> Unit{
    override fun invoke(response: FetchPlaceResponse) {
        place.element = response.place
        if (place.element != null) {
            val latLng: LatLng? = place.element?.location
            if (latLng != null) {
                locations.setMapLocation(latLng)
                locations.viewModel.filterRestaurantsByOrigin(latLng, true)
            }
        }
    }

}
