/*
 * Holds the state of the menu categories screen as LiveData, filled through DataProviderSingleton
 * callbacks. This state covers the chosen restaurant, its hero marketing image and store alert
 * messages, the menu categories, the bag count and a force-query flag. createMenu is the entry
 * point. When forceQuery is true and the provider has a current location, createMenu calls
 * setLocation, which starts the hero and alert lookups, and then getMenuCategories, whose
 * callbacks reset forceQuery to false.
 */
package com.selnonex.piada.ui.ordering.menu.categories

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.ContentImage
import com.selnonex.piada.data.models.ContentImageWrapper
import com.selnonex.piada.data.models.MenuCategory
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.UserRestaurant
import com.selnonex.piada.helpers.Event
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

class CategoriesViewModel(application: Application) : AndroidViewModel(application) {
    private val context = getApplication<Application>().applicationContext
    private var dataProviderS = DataProviderSingleton.getInstance(context)

    var mLocation: MutableLiveData<Restaurant> = MutableLiveData()
    var mUserRestaurants: MutableLiveData<List<UserRestaurant>> = MutableLiveData()
    /**
     * Plain copy of the last category list; every place that sets it also sets mCategoriesLiveData
     * to the same list right after.
     */
    var mCategories: List<MenuCategory> = listOf()
    var mCategoriesLiveData: MutableLiveData<List<MenuCategory>> = MutableLiveData()
    var bagQuantity: MutableLiveData<Int> = MutableLiveData()
    var mUserHomeLocation: MutableLiveData<String> = MutableLiveData()
    /**
     * Gate for createMenu: a caller sets it true to allow a reload, and getMenuCategories sets it
     * back to false on both success and error.
     */
    var forceQuery: MutableLiveData<Boolean> = MutableLiveData()
    var mHeroContent: MutableLiveData<ContentImage> = MutableLiveData()
    var mStoreMessages: MutableLiveData<Array<String>> = MutableLiveData()

    var cachedLocation: String? = null

    /**
     * Only getMenuCategories writes here, wrapping each menu load error message in an Event.
     */
    private val mErrorResponse: MutableLiveData<Event<String>> = MutableLiveData()
    val errorResponse: LiveData<Event<String>>
        get() = mErrorResponse

    fun getMenuCategories() {
        // Clearing first means observers see an empty list while the new menu loads, instead of
        // the previous restaurant's categories.
        mCategories = listOf()
        mCategoriesLiveData.value = mCategories
        dataProviderS.getMenu({ menu ->
            mCategories = menu.categories
            mCategoriesLiveData.value = mCategories
            forceQuery.postValue(false)
        }, { error: String ->
            mErrorResponse.postValue(Event(error))
            forceQuery.postValue(false)
        })
    }

    fun setLocation(restaurant: Restaurant) {
        mLocation.value = restaurant

        // Fetch Marketing Items
        if (restaurant.extref != null) {
            getHeroContent(restaurant.extref)
        }

        // Fetch Store Alerts
        getStoreMessages(restaurant)

        // Read back from mLocation, which was just set, so this is the name of the restaurant
        // passed in.
        cachedLocation = mLocation.value?.name
    }

    fun getUserRestaurants() {
        dataProviderS.getUserRestaurants({ restaurants -> mUserRestaurants.postValue(restaurants) })
    }

    fun setForceQuery(bool: Boolean) {
        forceQuery.value = bool
    }

    // BEGIN: Marketing
    /**
     * Fetches the most relevant marketing image
     *
     */
    fun getHeroContent(id: String) {
        // Stays null when no feature is in range or the request fails, so in either case
        // mHeroContent is cleared.
        var img: ContentImage? = null
        dataProviderS.getFeatureImage(id, { imgList: ContentImageWrapper ->
            val features = imgList.features

            val now = DateTime.now()
            // Filter dates that might be out of range
            if (features != null && features.size > 0) {
                // A feature is kept when now is after start_date and before end_date, with a
                // missing bound treated as open, so a feature with neither date is always kept.
                // For example, start yesterday with no end is kept, while end yesterday is
                // dropped.
                val validDates = features.filter {
                    val fmt = ISODateTimeFormat.dateTime()
                    if (it.start_date != null && it.end_date != null) {
                        fmt.parseDateTime(it.start_date) < now && now < fmt.parseDateTime(it.end_date)
                    } else if (it.start_date != null) {
                        now > fmt.parseDateTime(it.start_date)
                    } else {
                        it.end_date == null || now < fmt.parseDateTime(it.end_date)
                    }
                }

                // Take the last image still in range
                if (validDates.size > 0) {
                    // When several features are in range, the one latest in the response list
                    // wins.
                    img = validDates.last()
                }
            }

            mHeroContent.setValue(img)
        }, {
            mHeroContent.setValue(img)
        })
    }
    // END: Marketing

    /**
     * collects a number of store alerts to display on view and saves into an array.
     *
     * @param restaurant - the restaurant to fetch store alerts for.
     */
    fun getStoreMessages(restaurant: Restaurant) {
        // Entries are added in order: global alert, then at most one availability message, then
        // the enabled alert. For example, a restaurant that is temporarily_closed and also not
        // isavailable, with global_alert set and alert_enable false, gives two entries: the global
        // alert and the closed message, because the closed check comes first.
        mStoreMessages.value = arrayListOf<String>().apply {
            // Global Alert
            if (restaurant.global_alert != null && restaurant.global_alert != "") {
                add(restaurant.global_alert)
            }

            // Temporarily_closed
            if (restaurant.temporarily_closed) {
                add("This location is temporarily closed. Please visit restaurant.example for additional information.")
            } else if (!restaurant.isavailable) {
                add("This location is temporarily unable to accept digital orders.")
            }

            // Alert
            if (restaurant.alert_enable == true && restaurant.alert_content != null && restaurant.alert_content != "") {
                add(restaurant.alert_content)
            }
        }.toTypedArray()
    }

    fun createMenu() {
        //Get the data provider location
        val piadaRestaurant = dataProviderS.getCurrentLocation()
        // Does nothing unless forceQuery was set true. Once a menu callback has reset it to false,
        // further calls do nothing until setForceQuery(true) is called again.
        if (piadaRestaurant != null && forceQuery.value == true) {
            //Set the location
            setLocation(piadaRestaurant)
            //find the menu
            getMenuCategories()
        }
    }

    fun getBasketCount() {
        bagQuantity.value = dataProviderS.getBasketCount()
    }
}
