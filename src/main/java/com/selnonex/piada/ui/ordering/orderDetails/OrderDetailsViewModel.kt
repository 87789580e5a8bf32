/*
 * Backs an order-details screen by loading one order, its status and its restaurant through the
 * shared data provider and exposing each as LiveData. Loading is chained: getOrderById fetches the
 * order, then its status, then the restaurant by the order's store number. Cancel, guest-arrived
 * and favorite actions report through Event values, with mErrorTitle set alongside errorResponse
 * for a titled error. setGuestArrived and getRestaurantAddressURI read the current mOrder and
 * mLocation values, so they act only after those loads have landed.
 */
package com.selnonex.piada.ui.ordering.orderDetails

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.OrderDetail
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.helpers.Event

import java.net.URLEncoder

import kotlinx.coroutines.launch

class OrderDetailsViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Context = getApplication<Application>().applicationContext
    private var dataProviderS: DataProviderSingleton = DataProviderSingleton.getInstance(context)
    var mOrder = MutableLiveData<OrderDetail?>()
    var mOrderStatus = MutableLiveData<RecentOrder?>()
    var mOriginScreen = MutableLiveData<String?>()
    var mLocation = MutableLiveData<Restaurant?>()
    var mOrderReadyTime = MutableLiveData<String?>()
    var mErrorTitle = MutableLiveData<String?>()
    private val mErrorResponse = MutableLiveData<Event<String>>()
    val errorResponse: LiveData<Event<String>> get() = mErrorResponse
    private val mStoreNotified = MutableLiveData<Event<String>>()
    val storeNotified: LiveData<Event<String>> get() = mStoreNotified
    private val mOrderCanceled = MutableLiveData<Event<Boolean>>()
    val orderCanceled: LiveData<Event<Boolean>> get() = mOrderCanceled

    /**
     * Clearing both keeps getRestaurantAddressURI and setGuestArrived from acting on a previous
     * order before the new one arrives.
     */
    fun resetData() {
        mLocation.value = null
        mOrder.value = null
    }

    fun setOrderReadyTime(readytime: String) {
        mOrderReadyTime.value = readytime
    }

    fun getOrderById(id: String) {
        // The status is requested only once the order callback runs. A null order still triggers
        // the status fetch but skips the location lookup.
        dataProviderS.getOrderById(id, { order ->
            mOrder.postValue(order)

            getOrderStatusById(id, { status ->
                if (order != null) {
                    setLocationById(order.store_number.toString())
                }
            })
        }, {
            mErrorResponse.value = Event(it)
        })
    }

    fun getOrderStatusById(id: String, onComplete: (RecentOrder?) -> Unit) {
        // Posts the status for observers and also passes it on to onComplete, which may receive
        // null.
        dataProviderS.getOrderStatusById(id, {
            mOrderStatus.postValue(it)
            onComplete(it)
        })
    }
    fun cancelOrder(id: String, onComplete: (Boolean) -> Unit) {
        // Success needs a non-null response whose status is exactly "Canceled". Only then is
        // onComplete called, always with true; every failure goes to mErrorTitle and errorResponse
        // instead.
        dataProviderS.cancelOrderById(id, { it ->
            if (it != null && it.status == "Canceled")  {
                mOrderStatus.postValue(it);
                onComplete(true);
            } else {
                mErrorTitle.postValue("Error");
                mErrorResponse.postValue(Event("Order could not be cancelled."));
            }
        }, {
            mErrorTitle.postValue("Error");
            mErrorResponse.postValue(Event(it));
        })
    }

    fun setGuestArrived() {
        // When mOrder is still null, no request is sent and no event fires.
        mOrder.value?.let { order ->
            dataProviderS.setGuestArrived(order.order_guid, {
                mStoreNotified.postValue(Event("success"))
            }, {
                mErrorTitle.postValue("There was a problem")
                mErrorResponse.postValue(Event(it))
            })
        }
    }

    fun setLocationById(rid: String) {
        viewModelScope.launch() {
            dataProviderS.getLocationByStoreId(rid , {
                mLocation.postValue(it)
            }, {
                // A failed lookup posts null, clearing any restaurant shown before.
                mLocation.postValue(null)
            })
        }
    }
    fun setOriginScreen(str: String) {
        mOriginScreen.value = str
    }

    fun getRestaurantAddressURI(): String? {
        // Stays null when no restaurant has loaded, so callers must handle a null URI.
        var str: String? = null
        mLocation.value?.let {
            str = "" + it.streetaddress
                str += " " + it.city
            str += " " + it.state
            // Street, city and state are joined with spaces, then form-encoded. For example, "1
            // Main St", "Springfield", "OH" becomes destination=1+Main+St+Springfield+OH.
            str = "https://www.google.com/maps/dir/?api=1&destination=" + URLEncoder.encode(str)

        }
        return str
    }

    fun createFavorite(id: String, description: String, onComplete: (Boolean) -> Unit) {
        dataProviderS.createUserFavorite(
            id,
            description,
            {
                // Like cancelOrder, a failure posts an error rather than calling onComplete.
                onComplete(true)
            },
            {
                mErrorTitle.postValue("Could not create favorite")
                mErrorResponse.postValue(Event(it))
            })
    }
}
