package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.ApiImage
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.BillingScheme
import com.selnonex.piada.data.models.DeliveryAddress
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.GuestUser
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.OrderConfirmation
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event
import kotlinx.coroutines.Job
import org.joda.time.DateTime

/**
 * Holds the bag and checkout state as LiveData fields. A field that init does not set holds null
 * until it is first assigned, and its observers are not called until then.
 */
class BagViewModel(application: Application) : AndroidViewModel(application) {
    // Live data
    var mMenuLoaded: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * These public fields are vars, so assigning a new MutableLiveData to one leaves existing
     * observers attached to the old instance. Update through value or postValue instead.
     */
    var mBasket: MutableLiveData<Basket> = MutableLiveData()
    var mbasketIsValid: MutableLiveData<Boolean> = MutableLiveData()

    var mBasketHero: MutableLiveData<ApiImage> = MutableLiveData()
    /**
     * This is a plain map with no change notification. After editing it, set mBasketHeroImages
     * again so observers run. LiveData dispatches on every set, even when the same map instance is
     * passed.
     */
    var mBasketHeroImagesMap : HashMap<Int, ApiImage> = HashMap()
    var mBasketHeroImages : MutableLiveData<HashMap<Int, ApiImage>> = MutableLiveData()

    var mUser: MutableLiveData<User?> = MutableLiveData()
    var mGuestuser: MutableLiveData<GuestUser?> = MutableLiveData()

    var mRewards: MutableLiveData<List<Reward>> = MutableLiveData()
    var mRewardsGrouped: MutableLiveData<List<Pair<String, List<Reward>>>> = MutableLiveData()

    var mUpsells: MutableLiveData<List<MenuItem>> = MutableLiveData()

    var bagQuantity: MutableLiveData<Int> = MutableLiveData()

    var mHandoffModes: MutableLiveData<ArrayList<String>> = MutableLiveData()

    var mUserDeliveryAddresses: MutableLiveData<List<DeliveryAddress>> = MutableLiveData()
    var mUserDefaultDeliveryAddress: MutableLiveData<DeliveryAddress> = MutableLiveData()
    var mSelectedAddress: MutableLiveData<String?> = MutableLiveData()
    private var mSelectedHandoffMode: MutableLiveData<String?> = MutableLiveData()
    private var mCachedSelectedHandoffMode: MutableLiveData<String?> = MutableLiveData()
    private var mCachedTimeWanted: MutableLiveData<DateTime> = MutableLiveData()
    private var mSelectedPaymentMethod: MutableLiveData<String?> = MutableLiveData()
    private var mPaymentsSetToFull: MutableLiveData<Boolean> = MutableLiveData()
    private var mBasketBillingAccounts: MutableLiveData<List<BasketBillingAccount>> = MutableLiveData()
    private var mDefaultBillingAccount: MutableLiveData<BillingAccount?> = MutableLiveData()
    private var mHasSetDetaultBillingAccount: MutableLiveData<Boolean> = MutableLiveData()

    private var mSavedBillingAccounts: MutableLiveData<List<BillingAccount>> = MutableLiveData()

    private var mBasketBillingSchemes: MutableLiveData<List<BillingScheme>> = MutableLiveData()
    private var mLocation: MutableLiveData<Restaurant?> = MutableLiveData()
    private var mStoreMessages: MutableLiveData<Array<String?>> = MutableLiveData()

    private var mConfirmation: MutableLiveData<OrderConfirmation> = MutableLiveData()

    private var mConfirmedLocation: MutableLiveData<Restaurant?> = MutableLiveData()

    private var mCanCheckout: MutableLiveData<Boolean> = MutableLiveData()

    private var mModifyMenuItem: MutableLiveData<MenuItem?> = MutableLiveData()
    private var mModifyBasketItem: MutableLiveData<BasketItem?> = MutableLiveData()

    private var mBasketRoundupAmount: MutableLiveData<Double?> = MutableLiveData()
    private var mBasketRoundupOptedIn: MutableLiveData<Boolean?> = MutableLiveData()
    private var mSettingRoundUp: MutableLiveData<Event<Boolean?>> = MutableLiveData()

    private var mWaitingOnTip: MutableLiveData<Boolean?> = MutableLiveData()
    private var mWaitingOnValidation: MutableLiveData<Boolean?> = MutableLiveData()
    private var mWaitingOnHandoffMode: MutableLiveData<Boolean?> = MutableLiveData()
    private var mWaitingOnDeliveryAddress: MutableLiveData<Boolean?> = MutableLiveData()
    private var mWaitingOnReward: MutableLiveData<Boolean?> = MutableLiveData()
    private var mWaitingOnPromo: MutableLiveData<Boolean?> = MutableLiveData()
    private var mWaitingOnFundraiser: MutableLiveData<Boolean?> = MutableLiveData()
    private var mWaitingOnTimeWanted: MutableLiveData<Boolean?> = MutableLiveData()
    private var mRewardsLoaded: MutableLiveData<Boolean?> = MutableLiveData()

    private var mCurbsideVehicleMake: MutableLiveData<String?> = MutableLiveData()
    private var mCurbsideVehicleModel: MutableLiveData<String?> = MutableLiveData()
    private var mCurbsideVehicleColor: MutableLiveData<String?> = MutableLiveData()
    private var mCurbsideVehicleLicense: MutableLiveData<String?> = MutableLiveData()

    private var mNewDefaultCard: MutableLiveData<String?> = MutableLiveData()
    /**
     * Declared val, unlike most fields here, so this instance can never be replaced and observers
     * stay attached.
     */
    private val mPaymentApplied: MutableLiveData<Event<Boolean?>?> = MutableLiveData()


    private var mDidShowPriceAjustAlert: MutableLiveData<Boolean?> = MutableLiveData()

    // Navigation livedata
    private val mWaitingToNavigate: MutableLiveData<Boolean?> = MutableLiveData()
    private val mNavigateToCheckoutReview: MutableLiveData<Event<Boolean?>> = MutableLiveData()
    internal val mNavigateToItem: MutableLiveData<Event<String>?> = MutableLiveData()
    internal val mNavigateToCheckout: MutableLiveData<Event<String>> = MutableLiveData()
    internal val mPromptModifyDialog: MutableLiveData<Event<String>> = MutableLiveData()

    private val mMenuRetrieved: MutableLiveData<Event<Boolean>?> = MutableLiveData()
    private var mErrorTitle: MutableLiveData<String?> = MutableLiveData()
    internal val mErrorResponse: MutableLiveData<Event<String>> = MutableLiveData()
    private val mUpsellAdded: MutableLiveData<Event<String?>?> = MutableLiveData()
    internal val mTipSetFinished: MutableLiveData<Event<Boolean?>> = MutableLiveData()
    private val mItemUpdated: MutableLiveData<Event<String?>?> = MutableLiveData()
    private val mPaymentsUpdated: MutableLiveData<Event<String?>?> = MutableLiveData()
    internal val mRewardApplied: MutableLiveData<Event<String?>?> = MutableLiveData()
    internal val mPromoApplied: MutableLiveData<Event<String?>?> = MutableLiveData()
    private var mCancelWait: MutableLiveData<Boolean> = MutableLiveData()
    private val mCancelledSubmit: MutableLiveData<Event<Boolean?>> = MutableLiveData()
    private val mStoreNotified: MutableLiveData<Event<String?>?> = MutableLiveData()
    private val mEmailConfirmationSent: MutableLiveData<Event<String?>?> = MutableLiveData()
    private val mStoreOffline: MutableLiveData<Boolean?> = MutableLiveData()

    private var mCCNumValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mCCNumError: MutableLiveData<String?> = MutableLiveData()
    private var mCCNameValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mCCNameError: MutableLiveData<String?> = MutableLiveData()
    private var mCCExpirationValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mCCExpirationError: MutableLiveData<String?> = MutableLiveData()
    private var mCCCVVValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mCCCVVError: MutableLiveData<String?> = MutableLiveData()
    private var mCCZipValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mCCZipError: MutableLiveData<String?> = MutableLiveData()

    private var mGCNumValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mGCNumError: MutableLiveData<String?> = MutableLiveData()
    private var mGCPinValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mGCPinError: MutableLiveData<String?> = MutableLiveData()


    private var mGiftCards: MutableLiveData<List<GiftCard>> = MutableLiveData()

    private val mForgotPassworedRequested: MutableLiveData<Event<String?>?> = MutableLiveData()

    private var mFirstName: MutableLiveData<String> = MutableLiveData()
    private var mFirstNameError: MutableLiveData<String?> = MutableLiveData()
    private var mFirstNameValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mLastName: MutableLiveData<String> = MutableLiveData()
    private var mLastNameError: MutableLiveData<String?> = MutableLiveData()
    private var mLastNameValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mEmail: MutableLiveData<String> = MutableLiveData()
    private var mEmailError: MutableLiveData<String?> = MutableLiveData()
    private var mEmailValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mCellPhone: MutableLiveData<String> = MutableLiveData()
    private var mCellPhoneError: MutableLiveData<String?> = MutableLiveData()
    private var mCellPhoneValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mBirthday: MutableLiveData<String> = MutableLiveData()
    private var mBirthdayError: MutableLiveData<String?> = MutableLiveData()
    private var mBirthdayValid: MutableLiveData<Boolean?> = MutableLiveData()

    private var mPassword: MutableLiveData<String> = MutableLiveData()
    private var mPasswordError: MutableLiveData<String?> = MutableLiveData()
    private var mPasswordValid: MutableLiveData<Boolean?> = MutableLiveData()

    private var mNotificationsPrompted: MutableLiveData<Boolean> = MutableLiveData()
    private var mDeviceNeedsRegistered: MutableLiveData<Boolean?> = MutableLiveData()

    var mFullUser: MutableLiveData<User?> = MutableLiveData()

    // Misc
    private var waitingOnBasketJob: Job? = null
    private var validateBasketJob: Job? = null
    private var validateCallbackJob: Job? = null

    /**
     * The application context outlives any Activity, so passing it to the singleton does not keep
     * a finished screen in memory.
     */
    private val context = application.applicationContext
    /**
     * Because this is an internal var, code in this module can swap the provider. Calls made after
     * the swap go to the new one.
     */
    internal var dataProviderS: DataProviderSingleton = DataProviderSingleton.getInstance(context)

    /**
     * init writes through value (setValue), which LiveData only allows on the main thread. Setting
     * mLocation to null explicitly still counts as a value, so its observers get one null dispatch
     * instead of none.
     */
    init {
        // initialize
        mLocation.value = null
        mCanCheckout.value = false
        mModifyMenuItem.value = null
        mModifyBasketItem.value = null
        mDidShowPriceAjustAlert.value = false
        mbasketIsValid.value = false
        mHasSetDetaultBillingAccount.value = false
        // Starts as a wrapped false rather than null, so readers of value get an Event from the
        // start.
        mMenuRetrieved.value = Event(false)
        // Roundup starts at 0.0 and opted out, so readers of value get a number and false rather
        // than null.
        mBasketRoundupAmount.value = 0.0
        mBasketRoundupOptedIn.value = false

        // Every form field starts invalid, so a combined check over these flags reads false, not
        // null, until each one is set to true.
        mFirstNameValid.value = false
        mLastNameValid.value = false
        mEmailValid.value = false
        mPasswordValid.value = false
        mCellPhoneValid.value = false
        mBirthdayValid.value = false
        mDeviceNeedsRegistered.value = false
    }

}
