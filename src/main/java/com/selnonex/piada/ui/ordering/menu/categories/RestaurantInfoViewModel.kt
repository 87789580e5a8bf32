/*
 * Holds the state behind a restaurant info screen, loading one location by id through the shared
 * data provider and exposing it, its store messages and the user's saved copy as LiveData. Loading
 * a location fills mLocation, rebuilds mStoreMessages and sets cachedLocation. Saving and removing
 * a saved location go through the provider, then refresh the user list and signal the result
 * through restaurantSaved.
 */
package com.selnonex.piada.ui.ordering.menu.categories

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.UserRestaurant
import com.selnonex.piada.helpers.Event

import java.net.URLEncoder

class RestaurantInfoViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val context = getApplication<Application>().applicationContext
    var cachedLocation: String? = null

    private var dataProviderS: DataProviderSingleton = DataProviderSingleton.getInstance(context)

    var mLocation: MutableLiveData<Restaurant> = MutableLiveData()
    var mUserRestaurants: MutableLiveData<List<UserRestaurant>> = MutableLiveData()
    var mSavedRestaurant: MutableLiveData<UserRestaurant> = MutableLiveData()
    var mOriginScreen: MutableLiveData<String> = MutableLiveData()
    var mStoreMessages: MutableLiveData<Array<String>> = MutableLiveData()

    private val mErrorResponse: MutableLiveData<Event<String>> = MutableLiveData()
    private val mRestaurantSaved: MutableLiveData<Event<Boolean>> = MutableLiveData()

    /**
     * Read-only view of error messages from failed location loads.
     */
    val errorResponse: LiveData<Event<String>>
        get() = mErrorResponse

    val restaurantSaved: LiveData<Event<Boolean>>
        get() = mRestaurantSaved

    /**
     * Uses setValue, so it must run on the main thread, unlike the callbacks that use postValue.
     */
    fun resetData() {
        mLocation.value = null
        mUserRestaurants.value = null
        mSavedRestaurant.value = null
    }

    fun setLocationById(rid: String) {
        // The success callback also builds the messages for the loaded restaurant and caches its
        // name.
        dataProviderS.getLocationById(rid, { response ->
            mLocation.postValue(response)
            getStoreMessages(response)
            cachedLocation = response.name
        }, { error ->
            mErrorResponse.postValue(Event(error))
        })
    }

    /**
     * Messages are built in a fixed order: global alert, then order status, then the optional
     * alert content. With no alerts and an open store, an empty array is posted.
     */
    fun getStoreMessages(restaurant: Restaurant) {
        val storeMessages: MutableList<String> = mutableListOf()

        if (restaurant.global_alert != null && restaurant.global_alert != "") {
            storeMessages.add(restaurant.global_alert!!)
        }

        // order related
        val storeClosed = restaurant.temporarily_closed
        // Temporary closure wins over unavailability, so a closed, unavailable store shows only
        // the closed message.
        if (storeClosed) {
            storeMessages.add("This location is temporarily closed. Please visit restaurant.example for additional information.")
        } else if (!restaurant.isavailable) {
            storeMessages.add("This location is temporarily unable to accept digital orders.")
        }

        // other messages
        if (restaurant.alert_enable == true
            && restaurant.alert_content != null
            && restaurant.alert_content != ""
        ) {
            storeMessages.add(restaurant.alert_content!!)
        }

        mStoreMessages.postValue(storeMessages.toTypedArray())
    }

    fun setOriginScreen(str: String) {
        mOriginScreen.value = str
    }

    fun getUserRestaurant(rid: String) {
        dataProviderS.getUserRestaurantByVendorId(rid) { response ->
            mSavedRestaurant.postValue(response)
        }
    }

    fun saveLocation(nickname: String) {
        val location = mLocation.value
        // Counts as home only while no user restaurant list has been loaded or after resetData
        // cleared it.
        val isHome = mUserRestaurants.value == null

        if (location != null) {
            val userRestaurant = UserRestaurant(
                null, nickname, location.id, location.name, isHome, null, null
            )
            dataProviderS.saveUserRestaurant(userRestaurant) { response: List<UserRestaurant> ->
                mUserRestaurants.postValue(response)

                // After the save, the saved entry is fetched again by vendor id, and Event(true)
                // is posted only after that second lookup returns.
                dataProviderS.getUserRestaurantByVendorId(location.id) { innerResponse ->
                    mSavedRestaurant.postValue(innerResponse)
                    mRestaurantSaved.postValue(Event(true))
                }
            }
        }
    }

    fun removeSavedRestaurant() {
        if (mSavedRestaurant.value != null) {
            // Requires the saved entry to carry a non-null id, or the !! throws.
            dataProviderS.deleteUserRestaurant(mSavedRestaurant.value!!.id!!) { response ->
                mUserRestaurants.postValue(response)
                mSavedRestaurant.postValue(null)
                mRestaurantSaved.postValue(Event(false))
            }
        }
    }

    fun removeHomeLocation() {
        // Clears the home location by storing null under this preference key.
        dataProviderS.setUserLocationPreference("user_home_location", null)
    }

    fun setRestaurant(restaurant: Restaurant) {
        dataProviderS.setRestaurant(restaurant, true) {}
    }

    fun getRestaurantAddressURI(): String? {
        var path: String? = null
        if (mLocation.value != null) {
            // Joins street, city and state with single spaces. For example, "1 Main St",
            // "Columbus" and "OH" become "1 Main St Columbus OH".
            path =
                mLocation.value!!.streetaddress + " " + mLocation.value!!.city + " " + mLocation.value!!.state
            // URLEncoder turns spaces into '+' before the text is added as the maps destination.
            // The result stays null when no location is loaded.
            path = "https://www.google.com/maps/dir/?api=1&destination=" + URLEncoder.encode(path)
        }

        return path
    }
}
