/*
 * Backs an account screen that shows the user's recent orders and lets them re-order one. getUser
 * takes the user from the data provider or persists it from auth, then getOrders loads the orders
 * and fills in missing vendor names with location lookups. reorderRecent builds a basket from a
 * past order, loads the menu, then emits a one-shot navigation event carrying the basket id.
 * Failures set an error title and emit an error event.
 */
package com.selnonex.piada.ui.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event
import kotlinx.coroutines.launch

class AccountOrdersViewModel(application: Application) : AndroidViewModel(application) {

    var mCurrentUser: MutableLiveData<User> = MutableLiveData()
    var mOrders: MutableLiveData<List<RecentOrder>> = MutableLiveData()

    private val mErrorResponse: MutableLiveData<Event<String>> = MutableLiveData()
    private val mNavigateToBag: MutableLiveData<Event<String>> = MutableLiveData()

    /**
     * Unlike the Event-wrapped streams, this keeps its value until resetErrorTitle sets it back to
     * null.
     */
    var mErrorTitle = MutableLiveData<String?>()

    private val context = getApplication<Application>().applicationContext
    var dataProviderS = DataProviderSingleton.getInstance(context)

    val errorResponse: LiveData<Event<String>>
        get() = mErrorResponse

    val navigateToBag: LiveData<Event<String>>
        get() = mNavigateToBag

    fun getUser() {
        val currentUser = dataProviderS.currentUser
        if (currentUser != null) {
            mCurrentUser.value = currentUser
            getOrders()
        } else {
            // No cached user, so it is persisted from auth. A null user or an error sets the order
            // list to null.
            dataProviderS.persistUserFromAuth({user ->
                if (user != null) {
                    mCurrentUser.value = user
                    getOrders()
                } else {
                    resetOrders()
                }
            },{error -> resetOrders() })
        }

    }

    fun resetOrders() {
        mOrders.value = null
    }

    fun getOrders() {
        dataProviderS.getUserRecentOrders({ orders ->
            if (orders != null) {
                // The list is posted once here, then posted again after each vendor-name lookup,
                // so observers may get the same list several times.
                mOrders.postValue(orders)

                // Orders without a vendor name get it from their location
                for (x in orders) {
                    // For example, an order with a vendorid and vendorname "" gets the location's
                    // name. A failed lookup is ignored and leaves the name empty.
                    if (x.vendorid != null && (x.vendorname == "" || x.vendorname == null)) {
                        dataProviderS.getLocationById(x.vendorid, { restaurant ->
                            x.vendorname = restaurant.name
                            mOrders.postValue(orders)
                        }, {})
                    }

                }
            }
        })
    }

    fun reorderRecent(id: String, orderref: String) {

        viewModelScope.launch {

            dataProviderS.createBasketFromRecent(id, orderref, { basket ->
                if (basket != null) {
                    // If the basket is null, neither navigation nor an error is emitted.
                    val basketID = basket.id
                    dataProviderS.getMenu({
                        mNavigateToBag.postValue(Event(basketID))
                    }, { error ->
                        mErrorTitle.postValue("Could not re-order")
                        mErrorResponse.postValue(Event(error))
                    })
                }
            },
                { error ->
                    mErrorTitle.postValue("Could not re-order")
                    mErrorResponse.postValue(Event(error))
                })
        }
    }

    fun resetErrorTitle() {
        mErrorTitle.value = null
    }

}
