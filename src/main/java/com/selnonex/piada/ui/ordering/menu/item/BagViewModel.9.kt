package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.data.models.CurbsideVehicle
import com.selnonex.piada.data.models.GuestUser
import com.selnonex.piada.data.models.Order
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BagViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Must be assigned before submitOrder or getFullUser is called, or access throws.
     */
    lateinit var dataProviderS: DataProviderSingleton

    // Mutable Live Data
    private lateinit var mBasket: MutableLiveData<Basket>
    private lateinit var mGuestuser: MutableLiveData<GuestUser>
    private lateinit var mBasketBillingAccounts: MutableLiveData<List<BasketBillingAccount>>
    private lateinit var mWaitingOnTip: MutableLiveData<Boolean>
    private lateinit var mWaitingOnValidation: MutableLiveData<Boolean>
    private lateinit var mWaitingOnHandoffMode: MutableLiveData<Boolean>
    private lateinit var mWaitingOnDeliveryAddress: MutableLiveData<Boolean>
    private lateinit var mWaitingOnReward: MutableLiveData<Boolean>
    private lateinit var mWaitingOnPromo: MutableLiveData<Boolean>
    private lateinit var mWaitingOnTimeWanted: MutableLiveData<Boolean>
    private lateinit var mCurbsideVehicleMake : MutableLiveData<String>
    private lateinit var mCurbsideVehicleModel : MutableLiveData<String>
    private lateinit var mCurbsideVehicleColor : MutableLiveData<String>
    private lateinit var mCurbsideVehicleLicense : MutableLiveData<String>
    val mErrorResponse = MutableLiveData<Event<String>>()
    private lateinit var mCancelWait: MutableLiveData<Boolean>
    private val mCancelledSubmit = MutableLiveData<Event<Boolean>>()

    // Job Control
    private var validateBasketJob: Job? = null
    private var validateCallbackJob: Job? = null
    private var waitingOnBasketJob: Job? = null

    fun allowWaitWithCallback(onComplete: (Boolean) -> Unit) {
        var triesCount = 0
        // postValue applies on the main thread later, before the first check 300 ms in.
        mCancelWait.postValue(false)
        // Polls up to 20 times, 300 ms apart, until the wait is no longer cancelled
        viewModelScope.launch(Dispatchers.Default) {
            // Limits the wait to about 6 seconds: 20 tries at 300 ms each.
            while (triesCount < 20) {
                delay(300)
                if (isActive) {
                    if (getMCancelWait().value == false) {
                        onComplete(true)
                        // Stops the loop so onComplete fires only once on success.
                        cancel()
                    } else {
                        // The error is reported only on the last try, after about 6 seconds
                        // without the wait clearing.
                        if (triesCount == 19) {
                            getMErrorTitle().postValue("Error #BVM-1390")
                            mErrorResponse.postValue(Event("Order could not be submitted, please try again in a moment."))
                            onComplete(false)
                        }
                    }
                }
                triesCount++
            }
        }
    }

    fun cancelWait() {
        // Uses setValue, so this must be called on the main thread.
        mCancelWait.value = true
        // The cancelled-submit event is sent only if the basket wait job was still running.
        waitingOnBasketJob?.let {
            if (it.isActive) {
                it.cancel()
                mCancelledSubmit.value = Event(true)
            }
        }
    }

    fun isWaiting(): Boolean {
        val validateBasketActive = validateBasketJob?.isActive == true
        val validateCallbackActive = validateCallbackJob?.isActive == true
        // A flag that is null counts as not waiting.
        return mWaitingOnTip.value == true || mWaitingOnValidation.value == true || validateBasketActive || validateCallbackActive || mWaitingOnHandoffMode.value == true || mWaitingOnDeliveryAddress.value == true || mWaitingOnReward.value == true || mWaitingOnPromo.value == true || mWaitingOnTimeWanted.value == true
    }

    fun submitOrder(onComplete: (Boolean) -> Unit) {
        val order = Order(billingaccounts = mBasketBillingAccounts.value)
        // Vehicle details are sent only for curbside orders.
        if (mBasket.value?.deliverymode == "curbside_real") {
            order.deliverymode = "curbside_real"
            order.vehicle = CurbsideVehicle(make = mCurbsideVehicleMake.value, model = mCurbsideVehicleModel.value, color = mCurbsideVehicleColor.value, license = mCurbsideVehicleLicense.value)
        }
        // Guest contact fields are set only when a guest user exists. Otherwise the order goes
        // without a user type.
        mGuestuser.value?.also {
            order.usertype = "guest"
            order.firstname = it.firstname
            order.lastname = it.lastname
            order.emailaddress = it.emailaddress
            order.contactnumber = it.contactnumber
        }
        // onComplete is called only on a non-null success result. On failure, callers learn of it
        // only through the error LiveData.
        dataProviderS.submitSplitOrder(order, {
            if (it != null) {
                getMConfirmation().value = it
                // Copies the location before clearBasketData() runs.
                getMConfirmedLocation().value = getMLocation().value
                if (getMNewDefaultCard().value != null) {
                    dataProviderS.setBillingAccountAsDefault(getMNewDefaultCard().value.toString())
                }
                clearBasketData()
                onComplete(true)
            }
        }, {
            getMErrorTitle().value = "Order could not be placed"
            // The generic server message is replaced with a hint about required fields.
            if (it == "An unknown error occurred.") {
                mErrorResponse.value = Event("Please make sure you have completed all required fields.")
            } else {
                mErrorResponse.value = Event(it)
            }
        })
    }

    // Guest User
    lateinit var mFirstName: MutableLiveData<String>
    lateinit var mFirstNameError: MutableLiveData<String>
    lateinit var mFirstNameValid: MutableLiveData<Boolean>
    lateinit var mLastName: MutableLiveData<String>
    lateinit var mLastNameError: MutableLiveData<String>
    lateinit var mLastNameValid: MutableLiveData<Boolean>
    lateinit var mEmail: MutableLiveData<String>
    lateinit var mEmailError: MutableLiveData<String>
    lateinit var mEmailValid: MutableLiveData<Boolean>
    lateinit var mCellPhone: MutableLiveData<String>
    lateinit var mCellPhoneError: MutableLiveData<String>
    lateinit var mCellPhoneValid: MutableLiveData<Boolean>
    lateinit var mBirthday: MutableLiveData<String>
    lateinit var mBirthdayError: MutableLiveData<String>
    lateinit var mBirthdayValid: MutableLiveData<Boolean>
    lateinit var mPassword: MutableLiveData<String>
    lateinit var mPasswordError: MutableLiveData<String>
    lateinit var mPasswordValid: MutableLiveData<Boolean>

    // Full User
    lateinit var mNotificationsPrompted: MutableLiveData<Boolean>
    lateinit var mDeviceNeedsRegistered: MutableLiveData<Boolean>
    lateinit var mFullUser: MutableLiveData<User>

    val mNavigateToCheckout = MutableLiveData<Event<String>>()
    /**
     * Read-only view of mNavigateToCheckout for observers.
     */
    val navigateToCheckout : LiveData<Event<String>>
        get() = mNavigateToCheckout

    fun getFullUser() {
        // Uses postValue because the callback may run off the main thread.
        dataProviderS.getFullUser { user ->
            mFullUser.postValue(user)
        }
    }
}
