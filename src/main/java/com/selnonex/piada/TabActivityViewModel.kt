/*
 * Holds screen state for TabActivity by wrapping the data provider singleton. The first-run and
 * location-error flags are loaded from the provider at construction and exposed as LiveData.
 * Location updates and the basket id pass straight through to the provider without being cached.
 */
package com.selnonex.piada

import android.app.Application
import android.content.Context
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.Reward

class TabActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context outlives any Activity, so it is used to obtain the singleton.
     */
    private val context: Context = getApplication<Application>().applicationContext

    private var dataProviderS = DataProviderSingleton.getInstance(context)

    var basket: MutableLiveData<Basket> = MutableLiveData()

    var rewards: MutableLiveData<List<Reward>> = MutableLiveData()

    var mUserHasRunAppBefore: MutableLiveData<Boolean> = MutableLiveData()
    var mUserHasReceivedLocationError: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Both flags are loaded during construction, so observers get values as soon as they attach.
     */
    init {
        getUserRunAppBefore()
        getUserHasReceivedLocationError()
    }

    fun getUserRunAppBefore() {
        val userHasRunAppBefore = dataProviderS.userHasRunAppBefore()

        // Only fills an empty LiveData, so calling this again never overwrites a value already
        // set, such as the true from setUserHasReceivedLocationError.
        if (mUserHasRunAppBefore.value == null) {
            mUserHasRunAppBefore.value = userHasRunAppBefore
        }
    }

    fun getUserHasReceivedLocationError() {
        val userHasReceivedLocationError = dataProviderS.userHasReceivedLocationError()
        if (mUserHasReceivedLocationError.value == null) {
            mUserHasReceivedLocationError.value = userHasReceivedLocationError
        }
    }

    /**
     * Persists the flag in the provider first, then posts true to observers; setting value must
     * happen on the main thread.
     */
    fun setUserHasReceivedLocationError() {
        dataProviderS.setUserHasReceivedLocationError()

        mUserHasReceivedLocationError.value = true
    }

    fun setLatLong(location: Location) {
        dataProviderS.setLatLong(location)
    }

    /**
     * Returns an empty string when there is no basket or the basket has no id, so callers never
     * receive null.
     */
    fun getBasketId(): String {
        return if (dataProviderS.currentBasket != null && dataProviderS.currentBasket!!.id != null) {
            dataProviderS.currentBasket!!.id!!
        } else {
            ""
        }
    }
}
