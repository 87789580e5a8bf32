/*
 * Backs a restaurant-locations screen by loading restaurants from DataProviderSingleton, giving
 * each a rounded mile distance from the device location or from a fixed fallback origin, sorting
 * by that distance and publishing the list through mLocationsLiveData. mLocations keeps the full
 * sorted list, and filterRestaurantsByOrigin, clearSearch, setSelectedPin and
 * getLocationFromUserRestaurant all read it or its published copy, so they have nothing to work
 * with until getRestaurants has delivered. getCurrentLocation should run before getRestaurants,
 * because distances from the user are only computed when mUserLocation already holds a value.
 * Place-search predictions, the selected pin and one-shot error messages are also held here for
 * the view to observe.
 */
package com.selnonex.piada.ui.ordering.locations

import android.app.Application
import android.location.Location
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.FaveLocation
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.UserRestaurant
import com.selnonex.piada.helpers.Event
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder
import kotlinx.coroutines.launch

class LocationsViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    private val dataProviderS = DataProviderSingleton.getInstance(context)

    /**
     * Master list sorted by the last computed distance; mLocationsLiveData may instead hold a
     * filtered or truncated view of it.
     */
    var mLocations = listOf<Restaurant>()

    var mLocationsLiveData = MutableLiveData<List<Restaurant>>()
    var mFavoriteLocationsLiveData = MutableLiveData<List<FaveLocation>>()
    var mBagQuantity = MutableLiveData<Int>()
    var mUserLocation = MutableLiveData<Location>()
    var mCurrentUser = MutableLiveData<User>()
    var mUserHomeLocation = MutableLiveData<Restaurant>()
    var mUserWorkLocation = MutableLiveData<Restaurant>()
    var mUserRestaurants = MutableLiveData<List<UserRestaurant>>()

    var mPlacesPredictions = MutableLiveData<List<AutocompletePrediction>>()
    var mSelectedPrediction = MutableLiveData<AutocompletePrediction?>()
    var mSelectedPin = MutableLiveData<Restaurant?>()
    var mErrorTitle = MutableLiveData<String?>()

    /**
     * Exposed read-only through getErrorResponse and set only when getLocationFromUserRestaurant
     * finds no match.
     */
    private val mErrorResponse = MutableLiveData<Event<String>>()

    init {
        mLocations = listOf()
        mLocationsLiveData.value = mLocations
        mPlacesPredictions.value = null
        mSelectedPrediction.value = null
    }

    fun getErrorResponse(): LiveData<Event<String>> = mErrorResponse

    fun resetErrorTitle() {
        mErrorTitle.value = null
    }

    fun resetData() {
        mPlacesPredictions.value = null
        mSelectedPrediction.value = null
    }

    /**
     * Uses the provider's cached user when there is one; otherwise it asks the provider to persist
     * the user from auth, leaves the old value in place if that yields null, and publishes null on
     * failure.
     */
    fun getCurrentUser() {
        dataProviderS.getCurrentUser()?.let {
            mCurrentUser.value = it
        } ?: run {
            dataProviderS.persistUserFromAuth({
                if (it != null) {
                    mCurrentUser.value = it
                }
            }, {
                mCurrentUser.value = null
            })
        }
    }

    fun getUserRestaurants() {
        // postValue is valid from whatever thread the provider's callback runs on.
        dataProviderS.getUserRestaurants {
            mUserRestaurants.postValue(it)
        }
    }

    fun getCurrentLocation() {
        dataProviderS.getCurrentLatLong()?.let {
            mUserLocation.value = it
        }
    }

    fun getRestaurants() {
        viewModelScope.launch {
            dataProviderS.getLocations({
                it.toMutableList().let { list ->
                    for (item in list) {
                        // milesaway is filled only when a user location is known, since
                        // getMilesAway returns null without one.
                        mUserLocation.value?.let {
                            item.milesaway = getMilesAway(item)
                        }
                    }

                    mUserLocation.value?.let {
                        // sortBy puts the nearest first, and a null distance sorts ahead of any
                        // number.
                        if (list.size > 1) {
                            list.sortBy { it.milesaway }
                        }
                        mLocations = list
                        mLocationsLiveData.postValue(mLocations)
                        // Home is matched against this same sorted list, so mUserHomeLocation
                        // refers to the same Restaurant objects as mLocations.
                        getHomeLocation(list)
                    } ?: run {
                        // Fallback origin used when the user's location is unknown
                        val origin = LatLng(39.9831302, -83.1309115)
                        list.forEach {
                            it.milesfromloc = getMilesFrom(it, origin)
                        }
                        if (list.size > 1) {
                            list.sortBy { it.milesfromloc }
                        }
                        mLocations = list
                        mLocationsLiveData.postValue(mLocations)
                        getHomeLocation(list)
                    }
                }
            }, {
                Log.d(">>VM", "No locations")
            })
        }
    }

    /**
     * Posts the first restaurant whose id equals the stored home-location id, or null when that id
     * is absent, empty or not in the list.
     */
    fun getHomeLocation(locations: List<Restaurant>) {
        var userHomeLocation: Restaurant? = null
        dataProviderS.getUserHomeLocation()?.let { homeLocationId ->
            if (homeLocationId != "") {
                for (restaurant in locations) {
                    if (restaurant.id == homeLocationId) {
                        userHomeLocation = restaurant
                        break
                    }
                }
            }
        }
        mUserHomeLocation.postValue(userHomeLocation)
    }

    /**
     * Re-sorts the master list by distance from a searched origin, writing milesfromloc onto the
     * shared Restaurant objects; with limit set, 12 restaurants become the 5 nearest. An empty
     * master list leaves the LiveData unchanged.
     */
    fun filterRestaurantsByOrigin(origin: LatLng , limit: Boolean) {
        val restaurants = mLocations.toMutableList()
        if (restaurants.size > 0) {
            for (restaurant in restaurants) {
                restaurant.milesfromloc = getMilesFrom(restaurant, origin)
            }

            if (restaurants.size > 1) {
                restaurants.sortBy { it.milesfromloc }
            }

            if (limit) {
                mLocationsLiveData.value = restaurants.take(5)
            } else {
                mLocationsLiveData.value = restaurants
            }
        }
    }

    fun setRestaurant(restaurant: Restaurant) {
        dataProviderS.setRestaurant(restaurant, true, {
            // The basket count is re-read after the provider confirms, so observers of
            // mBagQuantity see the count that follows the change.
            mBagQuantity.value = dataProviderS.getBasketCount()
        })
    }

    fun getLocationFromUserRestaurant(userRestaurant: UserRestaurant, onComplete: (Restaurant) -> Unit) {
        // Matches vendorid against restaurant ids; onComplete runs only on a match, otherwise an
        // error message is posted instead.
        mLocations.find { it.id == userRestaurant.vendorid }?.let {
            onComplete(it)
        } ?: run {
            mErrorResponse.postValue(Event("The restaurant could not be found, please select a different restaurant."))
        }
    }

    fun setSelectedPin(pinId: String?) {
        // A null pinId, or an id missing from the currently displayed list, clears the selection.
        val restaurant = pinId?.let { pinId ->
            mLocationsLiveData.value?.find {
                it.id == pinId
            }
        }
        mSelectedPin.value = restaurant
    }

    fun getMilesFrom(location: Restaurant, origin: LatLng): Float? {
        val loc1 = Location("Origin")
        loc1.latitude = origin.latitude
        loc1.longitude = origin.longitude

        val loc2 = Location("point A")

        loc2.latitude = location.latitude
        loc2.longitude = location.longitude

        val distanceInMeters = loc1.distanceTo(loc2)

        // Converts meters to miles and then rounds half up to one decimal, so 1000 m gives
        // 0.6213... miles, reported as 0.6.
        val miles: Double = (distanceInMeters * 0.000621371192)

        return BigDecimal(miles).setScale(1, RoundingMode.HALF_UP).toFloat()
    }

    fun getMilesAway(location: Restaurant): Float? {
        // Yields null when no user location is known; the inner return exits the function with the
        // rounded distance.
        return mUserLocation.value?.let { currentLocation ->
            val loc1 = currentLocation
            val loc2 = Location("point A")
            loc2.latitude = location.latitude
            loc2.longitude = location.longitude
            val distanceInMeters = loc1.distanceTo(loc2)

            val miles: Double = (distanceInMeters * 0.000621371192)

            return BigDecimal(miles).setScale(1, RoundingMode.HALF_UP).toFloat()
        }
    }

    /**
     * Builds a directions URL whose destination is the street, city and state joined by spaces,
     * which URLEncoder turns into plus signs.
     */
    fun getRestaurantAddressURI(restaurant: Restaurant): String {
        var address = ""
        address += restaurant.streetaddress
        address += " ${restaurant.city}"
        address += " ${restaurant.state}"

        address = URLEncoder.encode(address)
        val uri = "https://www.google.com/maps/dir/?api=1&destination="
        return uri.plus(address)
    }

    fun setPredictionList(list: List<AutocompletePrediction>) {
        mPlacesPredictions.postValue(list)
    }

    fun setSelectedPrediction(prediction: AutocompletePrediction) {
        mSelectedPrediction.value = prediction
    }

    /**
     * Restores the full list after a search, re-sorted by distance from the user when a location
     * is known; otherwise mLocations is published in its stored order.
     */
    fun clearSearch() {
        var locations = mLocations
        mUserLocation.value?.let {
            locations = locations.sortedWith(compareBy { it.milesaway })
        }
        mLocationsLiveData.postValue(locations)
    }
}
