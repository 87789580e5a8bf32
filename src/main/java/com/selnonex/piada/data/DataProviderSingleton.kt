package com.selnonex.piada.data

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.dao.MenuCategoryDao
import com.selnonex.piada.data.dao.MenuItemDao
import com.selnonex.piada.data.dao.RestaurantDao
import com.selnonex.piada.data.dao.UserRestaurantDao
import com.selnonex.piada.data.models.AvailableTime
import com.selnonex.piada.data.models.AvailableTimeWrapper
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.Menu
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.helpers.SingletonHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DataProviderSingleton private constructor(applicationContext: Context) {

    companion object :
        SingletonHolder<DataProviderSingleton, Context>(::DataProviderSingleton) {

        private fun handleLocationsCallback(singleton: DataProviderSingleton, onComplete: (List<Restaurant>) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj?) {
            if (obj?.data != null) {
                val gson = Gson()
                val listType = object : TypeToken<List<Restaurant>>() {}.type
                val restaurants: List<Restaurant> = gson.fromJson(obj.data, listType)
                // Storing runs on the IO scope without being awaited, so onComplete may run before
                // the restaurants are in the database.
                singleton.scope.launch {
                    storeLocationsCoroutine(singleton, restaurants)
                }
                onComplete(restaurants)
            } else {
                onError("Could not find locations.")
            }
        }

        fun handleAvailableTimesCallback(onComplete: (List<AvailableTime>) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            // Data takes priority over any error. Without data, the server's error message is
            // used, or a generic message if there is none.
            if (obj?.data != null) {
                val gson = Gson()
                val obType = object : TypeToken<AvailableTimeWrapper>() {}.type
                val availableTimes: AvailableTimeWrapper = gson.fromJson(obj.data, obType)
                onComplete(availableTimes.times)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("An error occurred.")
            }
        }

    }

    /**
     * IO dispatcher keeps the DAO calls launched here off the main thread.
     */
    var scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    lateinit var db : AppDatabase
    val restaurantDao: RestaurantDao
    val userRestaurantDao: UserRestaurantDao
    val menuCategoryDao: MenuCategoryDao
    val menuItemDao: MenuItemDao
    var currentLatLong: Location? = null
    var currentLocation: Restaurant? = null
    private var currentBasket: Basket? = null
    var currentUser: User? = null
    var currentDeviceToken: String? = null

    fun getCurrentBasket(): Basket? {
        return currentBasket
    }

    fun setCurrentBasket(basket: Basket?) {
        currentBasket = basket
    }

    val fullPref = "com.selnonex.piada"
    var sharedPrefs: SharedPreferences

    init {
        // The database has to exist before the DAO fields below can be taken from it.
        db = AppDatabase.getDatabase(applicationContext, scope)
        restaurantDao = db.restaurantDao()
        userRestaurantDao = db.userRestaurantDao()
        menuCategoryDao = db.menuCategoryDao()
        menuItemDao = db.menuItemDao()
        // Preferences must be set before the calls below, because getLocations reads "auth_token"
        // from them.
        sharedPrefs = applicationContext.getSharedPreferences(fullPref, Context.MODE_PRIVATE)
        persistUserFromAuth({
            if (it != null) {
                currentUser = it
            }
        }, {
            currentUser = null
        })
        getDeviceToken()
        // On failure the locations request is retried once, and a second failure is ignored. The
        // basket is restored only after a successful load.
        getLocations({
            persistBasket { }
        }, {
            getLocations({
                persistBasket { }
            }, { })
        })
    }

    /**
     * A missing key yields an empty string rather than null.
     */
    fun getSharedPreferenceVal(pref: String): String? {
        val res = sharedPrefs.getString(pref, "")
        return res
    }

    fun checkNotif() {
        this.getSharedPreferenceVal("last_notification")
    }

    fun removeSharedPreferenceVal(pref: String) {
        // commit writes to disk synchronously on the calling thread. Its success result is
        // discarded.
        sharedPrefs.edit().remove(pref).commit()
    }

    fun setSharedPreferenceVal(pref: String, prefValue: String) {
        sharedPrefs.edit().putString(pref, prefValue).commit()
    }

    fun setLatLong(location: Location) {
        currentLatLong = location
    }

    fun getLocations(onComplete: (List<Restaurant>) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")
        PiadaApi.queryLocations(authToken, { obj ->
            handleLocationsCallback(this, onComplete, onError, obj)
        })
    }

    /**
     * Checks the local database first, on the IO thread, and only falls back to the full location
     * list, matched by extref, when no row is found. A failed list request passes its message
     * through.
     */
    fun getLocationByStoreId(sid: String, onComplete: (Restaurant) -> Unit, onError: (String) -> Unit) {
        scope.launch {
            val locationDb = restaurantDao.findByStoreId(sid)
            if (locationDb != null) {
                onComplete(locationDb)
            } else {
                getLocations({ locations ->
                    val location = locations.firstOrNull { it.extref == sid }
                    if (location != null) {
                        onComplete(location)
                    } else {
                        onError("Could not find location.")
                    }
                }, {
                    onError(it)
                })
            }
        }
    }

    /**
     * Same lookup as getLocationByStoreId, but matched on id.
     */
    fun getLocationById(rid: String, onComplete: (Restaurant) -> Unit, onError: (String) -> Unit) {
        scope.launch {
            val locationDb = restaurantDao.findById(rid)
            if (locationDb != null) {
                onComplete(locationDb)
            } else {
                getLocations({ locations ->
                    val location = locations.firstOrNull { it.id == rid }
                    if (location != null) {
                        onComplete(location)
                    } else {
                        onError("Could not find location.")
                    }
                }, {
                    onError(it)
                })
            }
        }
    }

    /**
     * Both a current location and a current basket are required, and only the basket id is sent.
     * If either is missing, onError runs without a request.
     */
    fun getAvailableTimes(startTime: String?, onComplete: (List<AvailableTime>) -> Unit, onError: (String) -> Unit) {
        val locationId = currentLocation?.id
        val basketId = currentBasket?.id
        if (locationId != null && basketId != null) {
            PiadaApi.getAvailableTimes(basketId, startTime, { obj ->
                handleAvailableTimesCallback(onComplete, onError, obj)
            })
        } else {
            onError("An error occurred.")
        }
    }

    fun deleteLocations(onComplete: (Boolean) -> Unit) {
        scope.launch {
            restaurantDao.deleteAll()
            onComplete(true)
        }
    }

    /**
     * The basket is cleared before onComplete when newBasket is set. onComplete is always given
     * true.
     */
    fun setRestaurant(restaurant: Restaurant, newBasket: Boolean, onComplete: (Boolean) -> Unit) {
        currentLocation = restaurant
        if (newBasket) {
            clearBasket()
        }
        onComplete(true)
    }

    fun getMenu(onComplete: (Menu) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")
        val extref = currentLocation?.extref
        if (extref != null) {
            PiadaApi.queryMenu(authToken, extref, { obj ->
                handleMenuCallback(this, onComplete, onError, obj)
            })
        } else {
            onError("An error occurred.")
        }
    }

}
