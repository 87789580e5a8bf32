/*
 * Drives the bag and checkout screens by keeping the basket, restaurant, handoff and delivery
 * choices, rewards, promos, tip, round-up, payment split and the guest, login and registration
 * forms in LiveData. User actions become calls on DataProviderSingleton, and the success and error
 * lambdas of those calls write results back. mBasket is the shared center: most callbacks replace
 * it, and the payment code compares its total with the summed amounts in mBasketBillingAccounts to
 * decide whether the bag is covered. One-shot outcomes such as navigation, errors and applied
 * payments go out as Event values, while the mWaitingOn flags mark requests in flight so isWaiting
 * and waitOnBasketUpdates can hold back submission. getBasket syncs the handoff mode only after
 * getLocation or getHandoffModes has filled mHandoffModes, and submitOrder calls clearBasketData
 * once a confirmation arrives.
 */
package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.ApiImage
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.BillingField
import com.selnonex.piada.data.models.BillingScheme
import com.selnonex.piada.data.models.CurbsideVehicle
import com.selnonex.piada.data.models.DeliveryAddress
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.GuestUser
import com.selnonex.piada.data.models.Menu
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.Order
import com.selnonex.piada.data.models.OrderConfirmation
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event
import com.selnonex.piada.helpers.roundCurrency
import kotlin.jvm.internal.Ref
import kotlin.math.round
import kotlin.math.truncate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Extends AndroidViewModel, so the application context rather than an Activity is what reaches
 * DataProviderSingleton, and every field below lives as long as the view model does.
 */
class BagViewModel(application: Application) : AndroidViewModel(application) {
    // Live data
    var mMenuLoaded: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Current basket, read by nearly every check below: totals, tip, delivery mode, coupons and
     * time wanted. Most callbacks write it with postValue, which lands later on the main thread.
     * getBasket, removeItem, updateItemQuantity and getBasketFeesTaxes set it directly instead.
     */
    var mBasket: MutableLiveData<Basket> = MutableLiveData()
    /**
     * Set true only after a successful server validation in getBasketFeesTaxes or
     * validateBasketWithCallback. Any failing internal or server check sets it false.
     */
    var mbasketIsValid: MutableLiveData<Boolean> = MutableLiveData()

    var mBasketHero: MutableLiveData<ApiImage> = MutableLiveData()
    /**
     * Hero candidates keyed by each product's position in mBasket.products, where a null value
     * means the product lookup came back empty. The same map instance is posted to
     * mBasketHeroImages after each lookup, so observers see it fill in step by step.
     */
    var mBasketHeroImagesMap : HashMap<Int, ApiImage?> = HashMap()
    var mBasketHeroImages : MutableLiveData<HashMap<Int, ApiImage?>> = MutableLiveData()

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
    var mSelectedHandoffMode: MutableLiveData<String?> = MutableLiveData()
    /**
     * Last delivery mode that getBasket copied from the basket. Comparing it with
     * mSelectedHandoffMode tells getBasket whether the selection has drifted from what the basket
     * last reported.
     */
    private var mCachedSelectedHandoffMode: MutableLiveData<String?> = MutableLiveData()
    var mCachedTimeWanted: MutableLiveData<DateTime> = MutableLiveData()
    var mSelectedPaymentMethod: MutableLiveData<String?> = MutableLiveData()
    /**
     * True when the applied payments summed to exactly the basket total at the last add or remove.
     * adjustPaymentMethodsAfterPriceChange rescales amounts only while this is true, so partly
     * paid bags are left alone.
     */
    private var mPaymentsSetToFull: MutableLiveData<Boolean> = MutableLiveData()
    var mBasketBillingAccounts: MutableLiveData<MutableList<BasketBillingAccount>> = MutableLiveData()
    var mDefaultBillingAccount: MutableLiveData<BillingAccount?> = MutableLiveData()
    /**
     * Set once initializeUserDefaultPayment has placed the default saved account on the bag.
     */
    var mHasSetDetaultBillingAccount: MutableLiveData<Boolean> = MutableLiveData()

    var mSavedBillingAccounts: MutableLiveData<List<BillingAccount>> = MutableLiveData()

    var mBasketBillingSchemes: MutableLiveData<List<BillingScheme>> = MutableLiveData()
    var mLocation: MutableLiveData<Restaurant?> = MutableLiveData()
    var mStoreMessages: MutableLiveData<Array<String>> = MutableLiveData()

    var mConfirmation: MutableLiveData<OrderConfirmation> = MutableLiveData()

    var mConfirmedLocation: MutableLiveData<Restaurant?> = MutableLiveData()

    var mCanCheckout: MutableLiveData<Boolean> = MutableLiveData()

    var mModifyMenuItem: MutableLiveData<MenuItem?> = MutableLiveData()
    var mModifyBasketItem: MutableLiveData<BasketItem?> = MutableLiveData()

    /**
     * mBasketRoundupAmount holds the suggested round-up, recomputed on each price change.
     * mBasketRoundupOptedIn records the user's last toggle, and
     * adjustPaymentMethodsAfterPriceChange uses it to decide whether the donation must be
     * recalculated.
     */
    var mBasketRoundupAmount: MutableLiveData<Double?> = MutableLiveData()
    private var mBasketRoundupOptedIn: MutableLiveData<Boolean?> = MutableLiveData()
    var mSettingRoundUp: MutableLiveData<Event<Boolean>> = MutableLiveData()

    /**
     * Each mWaitingOn flag is true while the matching request is in flight. isWaiting ORs all of
     * them except mWaitingOnFundraiser, so a flag left true holds waitOnBasketUpdates until its
     * polling limit.
     */
    var mWaitingOnTip: MutableLiveData<Boolean?> = MutableLiveData()
    var mWaitingOnValidation: MutableLiveData<Boolean?> = MutableLiveData()
    private var mWaitingOnHandoffMode: MutableLiveData<Boolean?> = MutableLiveData()
    var mWaitingOnDeliveryAddress: MutableLiveData<Boolean?> = MutableLiveData()
    var mWaitingOnReward: MutableLiveData<Boolean?> = MutableLiveData()
    var mWaitingOnPromo: MutableLiveData<Boolean?> = MutableLiveData()
    private var mWaitingOnFundraiser: MutableLiveData<Boolean?> = MutableLiveData()
    var mWaitingOnTimeWanted: MutableLiveData<Boolean?> = MutableLiveData()


    /**
     * Last four digits of a card entered with saveAsDefault. After a successful submitOrder they
     * are passed to setBillingAccountAsDefault.
     */
    private var mNewDefaultCard: MutableLiveData<String?> = MutableLiveData()


    /**
     * Ensures the payments-adjusted notice is emitted only once between resets. init and
     * clearBasketData set it back to false.
     */
    private var mDidShowPriceAjustAlert: MutableLiveData<Boolean?> = MutableLiveData()

    // Navigation livedata
    val mWaitingToNavigate: MutableLiveData<Boolean?> = MutableLiveData()
    /**
     * The string payload tells the observer which step finished: "handoffmode", "loggedin",
     * "registered" or "true".
     */
    internal val mNavigateToCheckout: MutableLiveData<Event<String>> = MutableLiveData()
    val navigateToCheckout : LiveData<Event<String>>
        get() = mNavigateToCheckout

    var mErrorTitle: MutableLiveData<String?> = MutableLiveData()
    /**
     * Set by cancelWait and cleared by allowWait or allowWaitWithCallback. While it is true,
     * waitOnBasketUpdates answers false at once instead of polling.
     */
    private var mCancelWait: MutableLiveData<Boolean> = MutableLiveData()
    private val mEmailConfirmationSent = MutableLiveData<Event<String>>()
    val emailConfirmationSent: LiveData<Event<String>>
        get() = mEmailConfirmationSent

    //region Getters/Setters
    val settingRoundUp: LiveData<Event<Boolean>>
        get() = mSettingRoundUp

    private val mPaymentApplied: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val paymentApplied: LiveData<Event<Boolean>>
        get() = mPaymentApplied

    private val mNavigateToCheckoutReview: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val navigateToCheckoutReview: LiveData<Event<Boolean>>
        get() = mNavigateToCheckoutReview

    internal val mNavigateToItem: MutableLiveData<Event<String>> = MutableLiveData()
    val navigateToItem: LiveData<Event<String>>
        get() = mNavigateToItem

    internal val mPromptModifyDialog: MutableLiveData<Event<String>> = MutableLiveData()
    val promptModifyDialog: LiveData<Event<String>>
        get() = mPromptModifyDialog

    private val mMenuRetrieved: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val menuRetrieved: LiveData<Event<Boolean>>
        get() = mMenuRetrieved

    internal val mErrorResponse: MutableLiveData<Event<String>> = MutableLiveData()
    val errorResponse: LiveData<Event<String>>
        get() = mErrorResponse

    private val mUpsellAdded: MutableLiveData<Event<String>> = MutableLiveData()
    val upsellAdded: LiveData<Event<String>>
        get() = mUpsellAdded

    internal val mTipSetFinished: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val tipSetFinished: LiveData<Event<Boolean>>
        get() = mTipSetFinished

    private val mItemUpdated: MutableLiveData<Event<String>> = MutableLiveData()
    val itemUpdated: LiveData<Event<String>>
        get() = mItemUpdated

    private val mPaymentsUpdated: MutableLiveData<Event<String>> = MutableLiveData()
    val paymentsUpdated: LiveData<Event<String>>
        get() = mPaymentsUpdated

    internal val mRewardApplied: MutableLiveData<Event<String>> = MutableLiveData()
    val rewardApplied: LiveData<Event<String>>
        get() = mRewardApplied

    internal val mPromoApplied: MutableLiveData<Event<String>> = MutableLiveData()
    val promoApplied: LiveData<Event<String>>
        get() = mPromoApplied

    private val mCancelledSubmit: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val cancelledSubmit: LiveData<Event<Boolean>>
        get() = mCancelledSubmit

    val mStoreNotified: MutableLiveData<Event<String>> = MutableLiveData()
    val storeNotified: LiveData<Event<String>>
        get() = mStoreNotified

    /**
     * False from the start of getRewards until its success lambda has filled both mRewards and
     * mRewardsGrouped.
     */
    var mRewardsLoaded: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Filled from user input in submitCurbside or from the locally saved vehicle in
     * populateCurbsideVehicle. validateInternally requires all four to be non-empty when
     * curbside_real is selected, and submitOrder copies them onto the order.
     */
    var mCurbsideVehicleMake: MutableLiveData<String> = MutableLiveData()
    var mCurbsideVehicleModel: MutableLiveData<String> = MutableLiveData()
    var mCurbsideVehicleColor: MutableLiveData<String> = MutableLiveData()
    var mCurbsideVehicleLicense: MutableLiveData<String> = MutableLiveData()
    //endregion
    val mStoreOffline: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Each card and gift-card field pairs a Valid flag with an Error message. Every call to a
     * validate function below sets both, and the message is null whenever the input passes.
     */
    var mCCNumValid: MutableLiveData<Boolean?> = MutableLiveData()
    var mCCNumError: MutableLiveData<String?> = MutableLiveData()
    var mCCNameValid: MutableLiveData<Boolean?> = MutableLiveData()
    var mCCNameError: MutableLiveData<String?> = MutableLiveData()
    var mCCExpirationValid: MutableLiveData<Boolean?> = MutableLiveData()
    var mCCExpirationError: MutableLiveData<String?> = MutableLiveData()
    var mCCCVVValid: MutableLiveData<Boolean?> = MutableLiveData()
    var mCCCVVError: MutableLiveData<String?> = MutableLiveData()
    var mCCZipValid: MutableLiveData<Boolean?> = MutableLiveData()
    var mCCZipError: MutableLiveData<String?> = MutableLiveData()

    var mGCNumValid: MutableLiveData<Boolean?> = MutableLiveData()
    var mGCNumError: MutableLiveData<String?> = MutableLiveData()
    var mGCPinValid: MutableLiveData<Boolean?> = MutableLiveData()
    var mGCPinError: MutableLiveData<String?> = MutableLiveData()


    /**
     * The user's gift cards, minus those already saved as billing accounts, as trimmed by
     * filterUserGiftCardsByBillingAccounts. deleteGiftCard and applySavedUserGiftCard look cards
     * up here by card_number.
     */
    var mGiftCards: MutableLiveData<List<GiftCard>> = MutableLiveData()

    private val mForgotPassworedRequested = MutableLiveData<Event<String>>()

    val forgotPassworedRequested: LiveData<Event<String>>
        get() = mForgotPassworedRequested

    /**
     * A form value is stored only when it passes its validator and differs from the current value.
     * The Error and Valid fields are updated on every attempt.
     */
    private var mFirstName: MutableLiveData<String> = MutableLiveData()
    var mFirstNameError: MutableLiveData<String?> = MutableLiveData()
    var mFirstNameValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mLastName: MutableLiveData<String> = MutableLiveData()
    var mLastNameError: MutableLiveData<String?> = MutableLiveData()
    var mLastNameValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mEmail: MutableLiveData<String> = MutableLiveData()
    var mEmailError: MutableLiveData<String?> = MutableLiveData()
    var mEmailValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mCellPhone: MutableLiveData<String> = MutableLiveData()
    var mCellPhoneError: MutableLiveData<String?> = MutableLiveData()
    var mCellPhoneValid: MutableLiveData<Boolean?> = MutableLiveData()
    private var mBirthday: MutableLiveData<String> = MutableLiveData()
    var mBirthdayError: MutableLiveData<String?> = MutableLiveData()
    var mBirthdayValid: MutableLiveData<Boolean?> = MutableLiveData()

    private var mPassword: MutableLiveData<String> = MutableLiveData()
    var mPasswordError: MutableLiveData<String?> = MutableLiveData()
    var mPasswordValid: MutableLiveData<Boolean?> = MutableLiveData()

    var mNotificationsPrompted: MutableLiveData<Boolean> = MutableLiveData()
    var mDeviceNeedsRegistered: MutableLiveData<Boolean?> = MutableLiveData()

    /**
     * Complete profile loaded by getFullUser. updatePhone reuses its names, email and birthday
     * when it changes the contact number.
     */
    var mFullUser: MutableLiveData<User?> = MutableLiveData()

    // Misc
    private var waitingOnBasketJob: Job? = null
    /**
     * isWaiting reads these jobs. waitingOnBasketJob holds the polling loop from
     * waitOnBasketUpdates, so that a later call or cancelWait can stop it.
     */
    private var validateBasketJob: Job? = null
    private var validateCallbackJob: Job? = null

    private val context = application.applicationContext
    /**
     * Every network and storage call goes through this shared provider instance. It is internal
     * and var, so other code in the module can read or replace it.
     */
    internal var dataProviderS: DataProviderSingleton = DataProviderSingleton.getInstance(context)

    /**
     * Gives flags and selections definite starting values, so observers that compare against false
     * or null see a known state before any request returns.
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
        mMenuRetrieved.value = Event(false)
        mBasketRoundupAmount.value = 0.0
        mBasketRoundupOptedIn.value = false

        mFirstNameValid.value = false
        mLastNameValid.value = false
        mEmailValid.value = false
        mPasswordValid.value = false
        mCellPhoneValid.value = false
        mBirthdayValid.value = false
        mDeviceNeedsRegistered.value = false
    }


    companion object {
        /**
         * Delivery mode that makes validateInternally require vehicle details. submitOrder
         * compares the basket against the same literal.
         */
        private const val CurbsideReal: String = "curbside_real"
    }

    /**
     * Resets the basket-scoped selections after an order. The basket itself, the user data and the
     * waiting flags are not touched, so mBasket still holds the submitted basket until getBasket
     * runs again.
     */
    fun clearBasketData() {
        with(mLocation) {
            value = null
        }
        with(mCanCheckout) {
            value = false
        }
        with(mModifyMenuItem) {
            value = null
        }
        with(mModifyBasketItem) {
            value = null
        }
        with(mDidShowPriceAjustAlert) {
            value = false
        }
        with(mMenuRetrieved) {
            value = Event(false)
        }
        with(mRewards) {
            value = emptyList()
        }
        with(mUpsells) {
            value = null
        }
        with(mUserDeliveryAddresses) {
            value = null
        }
        with(mSelectedAddress) {
            value = null
        }
        with(mSelectedHandoffMode) {
            value = null
        }
        with(mSelectedPaymentMethod) {
            value = null
        }
        // These four holders are replaced with new, empty instances rather than cleared. Observers
        // attached to the old instances stop receiving updates and must observe the new ones.
        mBasketBillingAccounts = MutableLiveData()
        mDefaultBillingAccount = MutableLiveData()
        mSavedBillingAccounts = MutableLiveData()
        mLocation = MutableLiveData()
        // mCanCheckout ends up null here, not false, so observers must treat null as not ready.
        with(mCanCheckout) {
            value = null
        }
        with(mModifyMenuItem) {
            value = null
        }
        with(mModifyBasketItem) {
            value = null
        }
        with(mBasketRoundupAmount) {
            value = 0.0
        }
        with(mBasketRoundupOptedIn) {
            value = false
        }
    }

    fun resetStoreOffline() {
        with(mStoreOffline) {
            value = false
        }
    }

    /**
     * Loads the provider's basket into mBasket. When that basket carries a delivery mode, the mode
     * is copied into the selected handoff mode, but only once mHandoffModes has been filled.
     * Calling this before getLocation therefore leaves the selection unsynced.
     */
    fun getBasket() {
        mBasket.value = dataProviderS.getBasket()
        mBasket.value?.apply {
            if (deliverymode != null) {
                if (mHandoffModes.value != null) {
                    // The copy happens when nothing has been cached yet, or when the selection
                    // differs from the last copied mode. Example: with basket mode A, cached A and
                    // selected B, the selection is reset to A. With selected and cached both A,
                    // nothing changes.
                    if (mCachedSelectedHandoffMode.value == null || mSelectedHandoffMode.value != mCachedSelectedHandoffMode.value) {
                        mSelectedHandoffMode.value = deliverymode
                        mCachedSelectedHandoffMode.value = deliverymode
                        hasRoundUpEnabled()
                    }
                }
            }
        }
    }

    /**
     * Copies the provider's current restaurant into mLocation, then fills the handoff modes and
     * store messages from it. When the provider has no current location, nothing changes and
     * earlier values stay.
     */
    fun getLocation() {

        if (dataProviderS.currentLocation != null) {
            mLocation.value = dataProviderS.currentLocation
            mLocation.value?.let { restaurant ->
                mHandoffModes.value = restaurant.getHandoffModes()
                getStoreMessages(restaurant)
            }
        }
    }

    /**
     * The result holds one entry when global_alert is non-empty and is empty otherwise, so
     * observers always receive a non-null array.
     */
    fun getStoreMessages(restaurant: Restaurant) {
        val messages = ArrayList<String>()

        if (restaurant.global_alert != null && restaurant.global_alert != "")
            messages.add(restaurant.global_alert!!)
        mStoreMessages.value = messages.toTypedArray()
    }

    /**
     * Uses postValue, so it can be called from provider callbacks. The new count reaches observers
     * later, on the main thread.
     */
    fun refreshBagQuantity() {
        bagQuantity.postValue(dataProviderS.basketCount)
    }

    // Menu

    fun getMenu(onComplete: (Menu) -> Unit) {
        // On success the menu is forwarded to onComplete. On failure a generic "Error" title and
        // the provider's message are emitted, and onComplete is never called.
        dataProviderS.getMenu({ menu -> onComplete(menu) },
            { it ->
                mErrorTitle.postValue("Error")
                mErrorResponse.postValue(Event(it))
            })
    }

    // Rewards

    fun checkRewardsApplied(): Boolean {
        // Returns true when any basket coupon code equals the credential_identifier of a loaded
        // reward. It returns false with no coupons, or before getRewards has filled mRewards.
        val coupons = mBasket.value?.coupons
        if (!coupons.isNullOrEmpty()) {
            val rewardCodes = mRewards.value?.map {
                it.credential_identifier
            }
            coupons.forEach { coupon ->
                if (rewardCodes != null && rewardCodes.contains(coupon.couponcode)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only a success lambda is passed, so mRewardsLoaded returns to true only when rewards
     * actually arrive.
     */
    fun getRewards() {
        mRewardsLoaded.value = false
        dataProviderS.getUserRewards(
            {
                mRewards.value = it

                val groupedRewards: HashMap<String, MutableList<Reward>> = HashMap()

                mRewards.value?.forEach { reward ->
                    val key = "" + reward.offer_id + reward.campaign_id
                    // Groups are keyed by offer_id followed by campaign_id as text; the leading ""
                    // makes + build a String. A dated reward goes to the front only if it expires
                    // before the group's current first entry, and is appended otherwise. Example:
                    // arrivals expiring in 5, 1, then 3 days end up ordered 1, 5, 3, so only the
                    // head is the earliest and the rest keep arrival order.
                    if (groupedRewards[key] == null) {
                        groupedRewards[key] = ArrayList()
                    }
                    if (reward.expires_at != null) {
                        // put the reward at the head of its group if it expires before the current head
                        if (!groupedRewards[key].isNullOrEmpty() &&
                            groupedRewards[key]?.first()?.expires_at != null &&
                            DateTime.parse(reward.expires_at!!)
                                .isBefore(DateTime.parse(groupedRewards[key]?.first()?.expires_at!!))
                        ) {
                            groupedRewards[key]?.add(0, reward)
                        } else {
                            groupedRewards[key]?.add(reward)
                        }
                    } else {
                        groupedRewards[key]?.add(reward)
                    }
                }

                // toList turns the map into (key, rewards) pairs. The order of groups follows
                // HashMap iteration and is not sorted.
                mRewardsGrouped.value = groupedRewards.toList()
                mRewardsLoaded.value = true
            }
        )
    }

    /**
     * Applies the reward, then revalidates silently, without internal checks and with
     * requireTimeUpdate true, handing the outcome to ApplyRewardResultHandler. An apply error
     * clears mWaitingOnReward and emits the provider's message. A null basket from the callback
     * leads to nothing further here.
     */
    fun applyReward(rewardcode: String) {
        mWaitingOnReward.value = true
        // Captured before the call: true when the reward being applied is the only one loaded.
        val popStack = mRewards.value?.size == 1
        dataProviderS.applyRewardCode(
            rewardcode,
            { basket ->
                basket?.let {
                    validateBasketWithCallback(true, false, true, ApplyRewardResultHandler(this, popStack))
                }
            },
            { it ->
                mWaitingOnReward.postValue(false)
                mErrorResponse.postValue(Event(it))
            })
    }

    /**
     * Same flow as applyReward but for removal. No error lambda is passed to removeRewardCode.
     */
    fun removeReward(rewardcode: String) {
        mWaitingOnReward.value = true
        val popStack = mRewards.value?.size == 1
        dataProviderS.removeRewardCode(
            rewardcode,
            { basket ->
                basket?.let {
                    // popStack is boxed in a Ref.BooleanRef and passed to RewardRemovedCallback
                    // together with this view model.
                    validateBasketWithCallback(true, false, true, RewardRemovedCallback(this, Ref.BooleanRef().apply { element = popStack }))
                }
            })
    }

    // Bag

    fun removeItem(itemId: String) {
        // Refreshes the badge count and replaces mBasket with the basket the provider returns.
        dataProviderS.removeMenuItem(itemId) { basket ->
            refreshBagQuantity()
            mBasket.value = basket
        }
    }

    /**
     * On success this refreshes the count, replaces the basket, emits itemUpdated and calls
     * onComplete(true). On error only errorResponse is emitted, and onComplete is not called.
     */
    fun updateItemQuantity(itemId: String, basketItemId: String, quantity: Int, onComplete: (Boolean) -> Unit) {
        dataProviderS.updateBasketItem(
            itemId, basketItemId, quantity, null, "",
            { it ->
                refreshBagQuantity()
                mBasket.value = it
                mItemUpdated.value = Event("Added")
                onComplete(true)
            }) { it -> mErrorResponse.value = Event(it) }
    }

    /**
     * When the product is found, both the basket line and the menu item are stored in
     * mModifyBasketItem and mModifyMenuItem. Items with modifiers then emit navigateToItem and
     * others emit promptModifyDialog, both keyed by productId. A null lookup loads the menu with
     * ModifyItemLauncher as the completion.
     */
    fun modifyItem(basketItem: BasketItem) {
        dataProviderS.getMenuItemById(basketItem.productId) { item ->
            item?.let {
                mModifyBasketItem.postValue(basketItem)
                mModifyMenuItem.postValue(it)
                if (it.hasModifiers()) {
                    mNavigateToItem.postValue(Event(basketItem.productId))
                } else {
                    mPromptModifyDialog.postValue(Event(basketItem.productId))
                }
            } ?: run {
                // menu not loaded yet: load it, then look the item up again
                getMenu(ModifyItemLauncher(this, basketItem))
            }
        }
    }

    /**
     * On failure mUpsells becomes null rather than an empty list, so observers must handle both.
     */
    fun getUpsells() {
        dataProviderS.getBasketUpsells({ list ->
            mUpsells.value = list
        }, { _ ->
            mUpsells.value = null
        })
    }

    /**
     * Looks up every basket product and records its customize image under the product's index.
     * Lookups that return null record null, so a key that is present with a null value means
     * "looked up, no image".
     */
    fun getProductImages() {
        mBasket.value?.apply {
            products?.forEachIndexed { index, item ->
                dataProviderS.getMenuItemById(item.productId) { product ->
                    product?.let {
                        // The key is the product's index in the basket, so images stay in basket
                        // order no matter which lookup returns first.
                        mBasketHeroImagesMap[index] = it.getProductCustomizeImage()
                        mBasketHeroImages.postValue(mBasketHeroImagesMap)
                    } ?: run {
                        mBasketHeroImagesMap[index] = null
                        mBasketHeroImages.postValue(mBasketHeroImagesMap)
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh hero lookup: it clears the cached images and marks the menu as not loaded, so
     * getOrderedHeroImg may load the menu again if no image turns up.
     */
    fun getHeaderImage() {
        mBasketHeroImagesMap.clear()
        mMenuLoaded.postValue(false)
        getProductImages()
    }

    /**
     * Picks the hero from the images gathered by getProductImages. It does nothing until
     * mBasketHeroImages has been posted at least once.
     */
    fun getOrderedHeroImg() {
        val imageMap = mBasketHeroImages.value ?: return
        val notNullImages = imageMap.filterValues { it != null }

        // Sort the images by their keys and use the first one as the hero image.
        if (notNullImages.size > 0) {
            // toSortedMap orders entries by product index, so the first product with an image
            // wins. Example: {0: null, 1: B, 2: C} gives B.
            val firstPair = notNullImages.toSortedMap().toList().first()
            mBasketHero.value = firstPair.second
        } else {
            //no hero images found for the current cart(s). Reset images map & hero and run getMenu to try to get images.
            mBasketHeroImagesMap.clear()
            mBasketHero.value = null
            // The mMenuLoaded check stops the menu from loading again after it has loaded once in
            // this cycle; getHeaderImage resets that flag.
            if (mMenuLoaded.value != true) {
                //menu not loaded yet. Load it, then fetch the product images.
                getMenu {
                    //set menuLoaded to true
                    mMenuLoaded.postValue(true)
                    //now we have loaded the menu, let's use it to get new images for current carts
                    getProductImages()
                }
            }
        }
    }

    /**
     * Adds one unit of the upsell with no options. Success refreshes the count and posts both the
     * basket and the upsellAdded event.
     */
    fun addUpsellItem(item: MenuItem) {
        dataProviderS.addMenuItem(item,
                1, null, "",
                { basket ->
                    refreshBagQuantity()
                    mBasket.postValue(basket)
                    mUpsellAdded.postValue(Event("Added"))
                },
                { errorMessage ->
                    mErrorTitle.postValue("Item could not be added")
                    mErrorResponse.postValue(Event(errorMessage!!))
                })
    }

    fun setWaitingToNavigate(bool: Boolean) {
        mWaitingToNavigate.postValue(bool)
    }

    /**
     * Clears the waiting-to-navigate flag and emits the checkout-review event; both go through
     * postValue.
     */
    fun setNavigateToCheckout() {
        setWaitingToNavigate(false)
        mNavigateToCheckoutReview.postValue(Event(true))
    }

    fun getUser() {
        mUser.setValue(dataProviderS.getUser())
    }

    /**
     * Drops every payment line added from a saved account (method "billingaccount") and keeps the
     * "creditcard", "storedvalue", "cash" and "refuel" lines.
     */
    fun removeUserData() {
        mBasketBillingAccounts.value?.let {
            mBasketBillingAccounts.value = it.filter { account ->
                account.billingmethod != "billingaccount"
            }.toMutableList()
        }
    }

    /**
     * Success emits storeNotified with "success". Failure shows a fixed title together with the
     * provider's message.
     */
    fun setGuestArrived(id: String) {
        dataProviderS.setGuestArrived(id,
                { //success: post the store notified event.
                    mStoreNotified.postValue(Event("success"))
                },
                {
                    error ->
                    mErrorTitle.postValue("There was a problem")
                    mErrorResponse.postValue(Event(error))
                })
    }

    /**
     * Recomputes handoff modes from the last loaded restaurant. Before getLocation has set one,
     * this does nothing.
     */
    fun getHandoffModes() {
        val lastLoadedRestaurant: Restaurant?
        lastLoadedRestaurant = mLocation.value
        if (lastLoadedRestaurant != null) {
            mHandoffModes.value = lastLoadedRestaurant.getHandoffModes()
        }
    }

    /**
     * Choosing a handoff mode always clears the selected saved address, because
     * setAddressFromSaved(null) sets it to null whatever it held.
     */
    fun setHandoffMode(mode: String) {
        mSelectedHandoffMode.value = mode
        setAddressFromSaved(null)
    }

    /**
     * Only a success lambda is passed. The deleted id is filtered out of the cached list, and an
     * empty or unloaded list is left as it is.
     */
    fun deleteDeliveryAddress(id: String) {
        dataProviderS.deleteDeliveryAddress(id,
                { _ ->
                    //on success. Remove delivery address from list and post updated list to mUserDeliveryAddresses
                    mUserDeliveryAddresses.value?.let { addresses ->
                        if (addresses.size > 0) {
                            mUserDeliveryAddresses.postValue(addresses.filter { it.id != id })
                        }
                    }
                })
    }

    /**
     * Sends the saved address chosen through setAddressFromSaved; nothing happens when none is
     * selected. If the returned basket has no time wanted, the earliest ready time is set first,
     * with one retry through the available-times list. Waiting ends and navigation fires after
     * that, whether the time call succeeded or not.
     */
    fun submitSelectedDeliveryAddress(navigate: Boolean) {
        //submit the selected saved address to the served basket
        if (mSelectedAddress.value != null) {
            mWaitingOnDeliveryAddress.value = true
            // The saved address id goes in the first slot and every field-level argument is null;
            // submitDeliveryAddress uses the opposite shape.
            dataProviderS.setDeliveryAddress(mSelectedAddress.value, null, null, null, null, null, null, null,
                    //Success Callback
                    { basket ->
                        if (basket.timewanted == null) {
                            //No time wanted on the basket yet: set it to the earliest ready time first.
                            setTimeToNextAvailable(basket.calculatedEarliestReadyTime(), true,
                                    { _ ->
                                        mWaitingOnDeliveryAddress.postValue(false)
                                        if (navigate) {
                                            mNavigateToCheckout.postValue(Event("handoffmode"))
                                        }
                                    })
                        } else {
                            // In the time-wanted branch above, mBasket is not posted here.
                            // submitTimeWantedWithCallback posts the updated basket itself, or the
                            // provider's current one on failure.
                            mBasket.postValue(basket)
                            mWaitingOnDeliveryAddress.postValue(false)
                            if (navigate) {
                                mNavigateToCheckout.postValue(Event("handoffmode"))
                            }
                        }
                    },
                    //Error Callback
                    { error ->
                        mWaitingOnDeliveryAddress.postValue(false)
                        mErrorTitle.postValue("Could not set delivery address")
                        // The provider's generic unknown-error text is swapped for a hint about
                        // required fields and the address. Any other message is shown as received.
                        if (error == "An unknown error occurred.") {
                            mErrorResponse.postValue(Event("Please make sure you have completed all required fields and your address is correct."))
                        } else {
                            mErrorResponse.postValue(Event(error))
                        }
                    }
            )
        }
    }

    /**
     * Sends a typed address with no saved id and forwards saveAsDefault to the provider. Unlike
     * the saved-address path, no time wanted is set afterwards.
     */
    fun submitDeliveryAddress(
            address1: String,
            address2: String,
            city: String,
            zip: String,
            phonenumber: String,
            instructions: String,
            saveAsDefault: Boolean,
            navigate: Boolean
    ) {
        mWaitingOnDeliveryAddress.value = true
        dataProviderS.setDeliveryAddress(null, address1, address2, city, zip, instructions, phonenumber, saveAsDefault,
                //Success Callback
                { basket ->
                    mBasket.postValue(basket)
                    mWaitingOnDeliveryAddress.postValue(false)
                    if (navigate) {
                        mNavigateToCheckout.postValue(Event("handoffmode"))
                    }

                },
                //Error Callback
                { error ->
                    mWaitingOnDeliveryAddress.postValue(false)
                    mErrorTitle.setValue("Could not set delivery address")
                    if (error == "An unknown error occurred.") {
                        mErrorResponse.postValue(Event("Please make sure you have completed all required fields and your address is correct."))
                    } else {
                        mErrorResponse.postValue(Event(error))
                    }
                }
        )
    }

    /**
     * Stores the list as delivered, then picks the first entry whose isdefault is the string
     * "true", or null when none is. For a null or empty list the default is not touched, so an
     * earlier default stays.
     */
    fun getDeliveryAddresses() {
        dataProviderS.getDeliveryAddresses { addresses ->
            mUserDeliveryAddresses.setValue(addresses)

            //Now that the addresses have been set, check if there is a default. Set it if there is one.
            if (addresses != null && addresses.size > 0) {
                val defaultAddress = addresses.filter {
                    it.isdefault == "true"
                }.firstOrNull()
                mUserDefaultDeliveryAddress.value = defaultAddress
            }
        }
    }

    /**
     * Works as a toggle: picking the already-selected id deselects it, and any other id, or null,
     * becomes the selection.
     */
    fun setAddressFromSaved(id: String?) {
        if (mSelectedAddress.value != null && mSelectedAddress.value == id) {
            //the same address was selected again. set back to null
            mSelectedAddress.value = null
        } else {
            mSelectedAddress.value = id
        }
    }

    //function to pass curbside values to the served basket
    fun submitCurbside(curbsideMakeTxt: String, curbsideModelTxt: String, curbsideColorTxt: String, curbsidePlateTxt: String) {
        // The vehicle fields are stored in LiveData and saved locally before the request, so they
        // persist even if setCurbsidePickup fails. Success posts the basket and always navigates,
        // since there is no navigate flag here.
        mWaitingOnHandoffMode.value = true
        //Update the mutable live data with the new values.
        //curbsideVehicle Make, Model, Color nor license plate should be null at this point as they are required fields.
        // The livedata fields could have been populated from the saved curbside vehicle. Update the livedata with any values that were passed.
        mCurbsideVehicleMake.value = curbsideMakeTxt
        mCurbsideVehicleModel.value = curbsideModelTxt
        mCurbsideVehicleColor.value = curbsideColorTxt
        mCurbsideVehicleLicense.value = curbsidePlateTxt
        //Save the values locally so they can be easily accessed & populated for the next order.
        saveCurbsideVehicleLocally(curbsideMakeTxt, curbsideModelTxt, curbsideColorTxt, curbsidePlateTxt)
        dataProviderS.setCurbsidePickup(
                { basket ->
                    mBasket.postValue(basket)
                    mWaitingOnHandoffMode.postValue(false)
                    mNavigateToCheckout.postValue(Event("handoffmode"))
                },
                //on error, stop waiting and show the error
                { error ->
                    mWaitingOnHandoffMode.postValue(false)
                    mErrorResponse.postValue(Event(error))
                }
        )
    }

    /**
     * Fills the vehicle fields from local storage only while the license field is still null, so
     * values the user has already typed are not overwritten.
     */
    fun populateCurbsideVehicle(onComplete: (CurbsideVehicle?) -> Unit) {
        //Check that there is a locally saved curbside object. If there is, then populate the livedata vehicle details based on those saved values.
        val savedCurbsideVehicle = dataProviderS.getCurbsideVehicleLocally()
        if (savedCurbsideVehicle != null && mCurbsideVehicleLicense.value == null) {
            //Populate only if the license plate value is null. If it's not, then there's already been user input and the existing values should be up to date as of the last query.
            mCurbsideVehicleMake.value = savedCurbsideVehicle.make
            mCurbsideVehicleModel.value = savedCurbsideVehicle.model
            mCurbsideVehicleColor.value = savedCurbsideVehicle.color
            mCurbsideVehicleLicense.value = savedCurbsideVehicle.license_plate
        }
        // onComplete receives the stored vehicle, or null, even when the fields were left
        // unchanged.
        onComplete(savedCurbsideVehicle)
    }

    /**
     * Wraps the four texts in a CurbsideVehicle for the provider's local store. submitCurbside
     * calls this before its network request.
     */
    fun saveCurbsideVehicleLocally(curbsideMakeTxt: String, curbsideModelTxt: String, curbsideColorTxt: String, curbsidePlateTxt: String) {
        dataProviderS.saveCurbsideVehicleLocally(
            CurbsideVehicle(
                make = curbsideMakeTxt,
                model = curbsideModelTxt,
                color = curbsideColorTxt,
                license_plate = curbsidePlateTxt
            )
        )
    }

    /**
     * Sends mSelectedHandoffMode to the basket and does nothing when no mode is selected. The
     * returned basket replaces mBasket, and navigation fires only when navigate is true.
     */
    fun submitHandoffMode(navigate: Boolean) {
        //call service to set the selected handoff mode on the basket.
        if (mSelectedHandoffMode.value != null) {
            mWaitingOnHandoffMode.value = true
            dataProviderS.setDeliveryMode(
                    mSelectedHandoffMode.value.toString(),
                    //on success
                    { basket ->
                        mBasket.postValue(basket)
                        mWaitingOnHandoffMode.postValue(false)
                        if (navigate) {
                            mNavigateToCheckout.postValue(Event("handoffmode"))
                        }
                    },
                    //onError
                    { error ->
                        mWaitingOnHandoffMode.postValue(false)
                        mErrorResponse.postValue(Event(error))
                    }
            )
        }
    }


    /**
     * When a basket comes back, this revalidates silently, without internal checks and with
     * requireTimeUpdate true, and passes the result to ApplyPromoResultHandler; this method does
     * not clear mWaitingOnPromo on that path. A failed apply clears the flag and emits both
     * promoApplied("failed") and the provider's message.
     */
    fun applyPromo(couponcode: String) {
        mWaitingOnPromo.value = true

        dataProviderS.applyPromoCode(couponcode, { basket ->
            if (basket != null) {
                validateBasketWithCallback(true, false,true, ApplyPromoResultHandler(this))
            }
        }, { err ->
            mWaitingOnPromo.postValue(false)
            mPromoApplied.postValue(Event("failed"))
            mErrorResponse.postValue(Event(err))
        })
    }

    /**
     * Mirrors applyPromo for removal, using PromoRemovedCallback. No error lambda is passed.
     */
    fun removePromo(couponcode : String) {
        mWaitingOnPromo.value = true

        dataProviderS.removePromoCode(couponcode, { basket ->
            if (basket != null) {
                validateBasketWithCallback(true, false,true, PromoRemovedCallback(this))
            }
        })
    }

    /**
     * Clears mWaitingOnFundraiser only when a basket comes back; isWaiting does not read this
     * flag.
     */
    fun removeCustomField(field : String) {
        mWaitingOnFundraiser.value = true
        dataProviderS.removeCustomField(field, { basket ->
            if (basket != null) {
                mBasket.postValue(basket)
                mWaitingOnFundraiser.postValue(false)
            }
        })
    }

    /**
     * Success handling lives in TimeWantedSubmitCallback, which receives the same date parts and
     * this view model. On failure mBasket is reset to the provider's current basket before the
     * error is shown.
     */
    fun submitTimeWanted(year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        mWaitingOnTimeWanted.value = true

        dataProviderS.setTimeWanted(year, month, day, hour, minute, TimeWantedSubmitCallback(year, month, day, hour, minute, this), { err ->
            mWaitingOnTimeWanted.postValue(false)
            mBasket.postValue(dataProviderS.getCurrentBasket())
            mErrorTitle.postValue("Could not set time wanted")

            if (err == "An unknown error occurred.") {
                mErrorResponse.postValue(Event("Please make sure you have completed all required fields."))
            } else {
                mErrorResponse.postValue(Event(err))
            }
        })
    }

    /**
     * Variant used by setTimeToNextAvailable. silently suppresses only the error title and
     * message. mBasket is still posted, and onComplete always runs: true on success, false on
     * failure.
     */
    fun submitTimeWantedWithCallback(year: Int, month: Int, day: Int, hour: Int, minute: Int, silently: Boolean, onComplete: (Boolean) -> Unit) {

        // Uses postValue rather than setValue so it can start from a provider callback. isWaiting
        // sees the flag only after the main thread has applied it.
        mWaitingOnTimeWanted.postValue(true)
        dataProviderS.setTimeWanted(year, month, day, hour, minute, { basket ->
            mWaitingOnTimeWanted.postValue(false)
            mBasket.postValue(basket)
            onComplete(true)
        },{ err ->
            mWaitingOnTimeWanted.postValue(false)
            mBasket.postValue(dataProviderS.getCurrentBasket())

            if (!silently) {
                mErrorTitle.postValue("Could not set time wanted")
                if (err == "An unknown error occurred.") {
                    mErrorResponse.postValue(Event("Please make sure you have completed all required fields."))
                } else {
                    mErrorResponse.postValue(Event(err))
                }
            }
            onComplete(false)
        })
    }

    /**
     * Sets the order time to startTime when that time is still in the future. A null or past
     * startTime goes straight to the provider's list of available times.
     */
    fun setTimeToNextAvailable(startTime: DateTime?, retry: Boolean?, onComplete: (Boolean) -> Unit) {
        // Each field is formatted and parsed back to an Int. Example: "mm" of a 14:05 time gives
        // "05" and then 5.
        if(startTime != null  && startTime > DateTime()) {
            submitTimeWantedWithCallback(startTime.toString("yyyy").toInt(),startTime.toString("MM").toInt(), startTime.toString("dd").toInt(),
                startTime.toString("HH").toInt(),startTime.toString("mm").toInt(),
                true, { success ->
                    if (!success && retry == true) {
                        // A failed submit with retry true calls this once more with no start time
                        // and retry false. That forces the available-times branch, and the second
                        // pass cannot recurse again.
                        setTimeToNextAvailable(null, false, onComplete)
                    } else {
                        onComplete(success)
                    }
                })
        } else {
            // Takes the first listed slot, parses it with the pattern yyyyMMdd HH:mm and submits
            // it silently. A failure to fetch times reports false.
            dataProviderS.getAvailableTimes(null,

                { times ->
                    val timeWanted = DateTimeFormat.forPattern("yyyyMMdd HH:mm")
                        .parseDateTime(times.first().time)

                    submitTimeWantedWithCallback(timeWanted.toString("yyyy").toInt(),timeWanted.toString("MM").toInt(), timeWanted.toString("dd").toInt(),
                        timeWanted.toString("HH").toInt(),timeWanted.toString("mm").toInt(),
                        true, { success -> onComplete(success) })

                },
                { _ -> onComplete(false) }
            )
        }
    }

    /**
     * Ignores the call while a tip request is in flight. The basket is revalidated first, and only
     * a successful validation sends the tip, with TipSetBasketCallback and TipSetErrorCallback
     * handling that result.
     */
    fun setTip(amount: Double) {
        if (mWaitingOnTip.value != true) {
            mWaitingOnTip.postValue(true)
            mTipSetFinished.postValue(Event(false))

            // On validation failure the tip flag is cleared and the error picks the outcome.
            // Number 219 marks the store offline with no message. Any other error clears offline
            // and shows its message, with the generic unknown-error text replaced by an options
            // hint, or a fixed unknown-error text when no message came back.
            dataProviderS.validateBasket(
                onComplete = { bask ->
                    dataProviderS.setBasketTip(amount, TipSetBasketCallback(this), TipSetErrorCallback(this))
                },
                onError = { err ->
                    mWaitingOnTip.postValue(false)
                    mErrorTitle.postValue("Error")

                    if (err?.num != null && err.num == 219) {
                        mStoreOffline.postValue(true)
                    } else {
                        if (err?.message != null) {
                            mStoreOffline.postValue(false)

                            if (err.message == "An unknown error occurred.") {
                                mErrorResponse.postValue(Event("Please confirm that options have been set for your order."))
                            } else {
                                mErrorResponse.postValue(Event(err.message!!))
                            }
                        } else {
                            mStoreOffline.postValue(false)
                            mErrorResponse.postValue(Event("An unknown error occurred."))
                        }
                    }
                }
            )
        }
    }

    /**
     * Success posts the returned basket, ends the in-progress round-up and passes the basket to
     * onComplete. Failure shows a message, with the generic error replaced by a retry hint, ends
     * the in-progress state and passes null.
     */
    fun setRoundup(amount: Double, basket: Basket, onComplete: (Basket?) -> Unit) {
        dataProviderS.setDonationAmount("648", amount, { bask ->
            mBasket.postValue(bask)
            mSettingRoundUp.postValue(Event(false))
            onComplete(bask)
        }, { err ->
            mErrorTitle.value = "Could not round up"

            if (err == "An unknown error occurred.") {
                mErrorResponse.postValue(Event("An error occurred and your total could not be rounded up. Please try again shortly."))
            } else {
                mErrorResponse.postValue(Event(err))
            }
            mSettingRoundUp.postValue(Event(false))
            onComplete(null)
        })
    }

    /**
     * Returns the amount that lifts the total to the next whole unit, using basket when one is
     * given and mBasket otherwise, or 0.0 with neither. Example: a total of 12.35 gives
     * truncate(13.35) − 12.35 = 0.65. A whole total such as 12.00 gives 1.00, not 0.
     */
    fun getRoundUpAmount(basket: Basket?): Double {
        var currentBasket = mBasket.value
        if(basket != null) {
            currentBasket = basket
        }
        if (currentBasket != null) {
            currentBasket.total
            val currentBasketTotalFloat = currentBasket.total

            if (currentBasket.hasRoundUpEnabled()) {
                // An existing donation is subtracted first, so the result does not grow with its
                // own donation. Example: a total of 13.00 with a 0.65 donation works from 12.35
                // and again yields 0.65.
                val donationAmount = currentBasket.roundUpDonation()!!.amount
                // We want to ensure here that we get the total before the donation amount was applied
                val currentBasketTotal = currentBasketTotalFloat - donationAmount.toFloat()
                // total is a Float, so the difference is taken in float precision, then widened to
                // Double and passed through roundCurrency.
                return roundCurrency((truncate(1 + currentBasketTotal) - currentBasketTotal).toDouble())
            }
            return roundCurrency((truncate(1 + currentBasketTotalFloat) - currentBasketTotalFloat).toDouble())
        }
        return 0.0
    }

    /**
     * Acts only when a basket exists and mSettingRoundUp.value is not equal to Event(true). It
     * marks a round-up as in progress, records the opt-in, and sends either the current round-up
     * amount or 0.00. setRoundup clears the in-progress state when the request ends.
     */
    fun toggleRoundUp(roundUp: Boolean) {
        if (mBasket.value != null && mSettingRoundUp.value != Event(true)) {
            mSettingRoundUp.value = Event(true)
            // The opt-in is recorded before the request, so adjustPaymentMethodsAfterPriceChange
            // follows the user's choice even if setRoundup fails.
            mBasketRoundupOptedIn.setValue(roundUp)

                if (roundUp) {
                    if(mBasket.value != null) {
                        val currentBasketTotal = (mBasket.value!!.total.toDouble() )
                        val currentBasketTotalFloat = mBasket.value!!.total
                    }

                    val hasRoundUp = mBasket.value!!.roundUpDonation()
                    var currentTipAmount =0.00

                    if (hasRoundUp != null) {
                        currentTipAmount = hasRoundUp.amount
                    }

                    setRoundup(getRoundUpAmount(null),  mBasket.value!! , { })

                } else {
                    setRoundup(0.00,  mBasket.value!! , { })
                }
        }
    }

    /**
     * Marks every card and gift-card field invalid. The error holders are replaced with fresh
     * instances instead of being set to null, so views observing the old instances must observe
     * the new ones.
     */
    fun resetPaymentData() {
        mCCNumValid.value = false
        mCCNumError = MutableLiveData()
        mCCNameValid.value = false
        mCCNameError = MutableLiveData()
        mCCExpirationValid.value = false
        mCCExpirationError = MutableLiveData()
        mCCCVVValid.value = false
        mCCCVVError = MutableLiveData()
        mCCZipValid.value = false
        mCCZipError = MutableLiveData()
        mGCNumValid.value = false
        mGCNumError = MutableLiveData()
        mGCPinValid.value = false
        mGCPinError = MutableLiveData()
    }

    /**
     * Required-only check: any non-null, non-empty name is valid, and the error is set only for
     * missing input.
     */
    fun validateCCName(name: String?) {
        val required = name == "" || name == null
        ccNumberFormatValid(name)
        if (required) { mCCNameError.value = "Please enter the name on the card"
        } else { mCCNameError.value = null }
        mCCNameValid.value = name != "" && name != null
    }

    /**
     * Reports missing input first, then a failed checksum. The number is valid only when it is
     * present and ccNumberFormatValid passes.
     */
    fun validateCCNumber(number: String?) {
        val required = number == "" || number == null
        val isValid = ccNumberFormatValid(number)
        if (required) { mCCNumError.value = "Please enter a credit card number"
        } else if(!isValid) { mCCNumError.value = "Please enter a valid credit card number"
        } else { mCCNumError.value = null }
        mCCNumValid.value = number != "" && number != null && isValid
    }

    /**
     * Walks the digits from the right. Positions 0, 2, 4… are added as they are; positions 1, 3,
     * 5… are doubled, and doubling a digit of 5 or more subtracts 9, the same as adding the
     * product's two digits. Example: 79927398713 reversed is 3,1,7,8,9,3,7,2,9,9,7. The plain
     * positions sum to 42 and the doubled ones give 2+7+6+4+9 = 28, so the total of 70 passes.
     */
    fun ccNumberFormatValid(number: String?): Boolean {
        // Luhn checksum over the reversed digits
        val reversed = StringBuffer(number).reverse().toString()
        var oddSum = 0
        var evenSum = 0

        for (i in reversed.indices) {
            val digit = Character.digit(reversed[i], 10)

            if (i % 2 == 0) {
                evenSum += digit
            } else {
                oddSum += digit * 2
                if (digit >= 5) {
                    oddSum -= 9
                }
            }
        }

        return (oddSum + evenSum) % 10 == 0
    }

    /**
     * Accepts a month from 01 to 12 followed by either a four-digit year starting with 20 or a
     * two-digit year; neither pattern compares the value with the current date. With null input
     * both match results are null, so only the required message applies.
     */
    fun validateCCExp(expiration: String?) {
        val required = expiration == "" || expiration == null
        val toExpire = expiration?.matches(Regex("(0[1-9]|10|11|12)/20[0-9]{2}$"))
        val pastExpire = expiration?.matches(Regex("^(0[1-9]|1[0-2])\\/([0-9]{2})$"))
        if (required) { mCCExpirationError.value = "Please provide an expiration date"
        } else if(toExpire == false && pastExpire == false) { mCCExpirationError.value = "Please enter a valid expiration date (mm/yy)"
        } else { mCCExpirationError.value = null }
        mCCExpirationValid.value = (expiration != "" && expiration != null) && (toExpire == true || pastExpire == true)
    }

    /**
     * A valid CVV is any string of 3 or 4 characters; what the characters are is not checked.
     */
    fun validateCCCVV(cvv: String?) {
        val required = cvv == "" || cvv == null
        val reqLength = cvv?.length == 3 || cvv?.length == 4
        if (required) { mCCCVVError.value = "Please provide a CVV"
        } else if(!reqLength) { mCCCVVError.value = "Please provide a valid CVV"
        } else { mCCCVVError.value = null }
        mCCCVVValid.value = cvv != "" && cvv != null && reqLength
    }

    /**
     * A ZIP needs at least 5 characters, and any longer value also passes.
     */
    fun validateCCZip(zip: String?) {
        val required = zip == "" || zip == null
        val reqLength = zip != null && zip.length > 4
        if (required) { mCCZipError.value = "Please provide a ZIP code"
        } else if(!reqLength) { mCCZipError.value = "Please provide a valid ZIP code"
        } else { mCCZipError.value = null }
        mCCZipValid.value = zip != "" && zip != null && reqLength
    }

    /**
     * A gift card number needs at least 14 characters, the same count that applyNewGiftCard keeps
     * from the end.
     */
    fun validateGCNumber(number: String?) {
        val required = number == "" || number == null
        val reqLength = number != null && number.length > 13
        if (required) { mGCNumError.value = "Please enter a gift card number"
        } else if(!reqLength) { mGCNumError.value = "Please enter a full gift card number"
        } else { mGCNumError.value = null }
        mGCNumValid.value = number != "" && number != null && reqLength
    }

    /**
     * A pin needs at least 3 characters.
     */
    fun validateGCPin(pin: String?) {
        val required = pin == "" || pin == null
        val reqLength = pin != null && pin.length > 2
        if (required) { mGCPinError.value = "Please enter a pin"
        } else if(!reqLength) { mGCPinError.value = "Please enter a full pin"
        } else { mGCPinError.value = null }
        mGCPinValid.value = pin != "" && pin != null && reqLength
    }

    /**
     * Requests billing accounts with an empty callback, so nothing here is updated from the
     * result.
     */
    fun getBillingAccounts() {
        dataProviderS.getBillingAccounts { }
    }

    /**
     * Delete Gift Card
     *
     * Delete saved gift/cc
     */

    fun deleteGiftCard(cardNumber: String, onComplete: (Boolean) -> Unit, onError: (Boolean) -> Unit) {
        // Stops without calling either callback when mGiftCards is not loaded. A missing card or
        // card id shows a fixed error, again without callbacks. Otherwise DeleteGiftCardHandler
        // receives the list, this view model, onComplete and the number.
        var cards = mGiftCards.value ?: return
        val card = cards.find { it.card_number == cardNumber }
        if(card == null || card.id == null) {
            mErrorTitle.value = "Error"
            mErrorResponse.value = Event("The saved card could not be deleted.")
            return
        }

        // An empty error string is replaced with the fixed message before onError(true) runs.
        dataProviderS.deleteGiftCard(card.id!!, DeleteGiftCardHandler(cards, this, onComplete, cardNumber), { str ->
            mErrorTitle.value = "Error"
            if (str != "") mErrorResponse.value = Event(str)
            else mErrorResponse.value = Event("The saved card could not be deleted.")
            onError(true)
        })
    }

    /**
     * Delete Billing Account
     *
     * Delete saved cc
     */

    fun deleteBillingAccount(accountId: String, onComplete: (Boolean) -> Unit, onError: (Boolean) -> Unit) {
        // On success the account is removed both from the saved list (matched on accountid) and
        // from payments already on the bag (matched on billingaccountid), and then
        // onComplete(true) runs. Empty lists are left as they are.
        dataProviderS.deleteBillingAccount(accountId, { success ->
            mSavedBillingAccounts.value?.let { currentList ->
                if (currentList.count() > 0) {
                    val newList = currentList.filter { it.accountid != accountId }
                    mSavedBillingAccounts.postValue(newList)
                }
            }
            mBasketBillingAccounts.value?.let { currentList ->
                if (currentList.count() > 0) {
                    val newList = currentList.filter { it.billingaccountid != accountId }
                    mBasketBillingAccounts.postValue(newList.toMutableList())
                }
            }
            onComplete(true)
        }, { str ->
            mErrorTitle.value = "Error"
            if (str != "") mErrorResponse.value = Event(str)
            else mErrorResponse.value = Event("The saved card could not be deleted.")
            onError(true)
        } )
    }

    /**
     * Stores the schemes, then flattens their accounts into mSavedBillingAccounts, keeping only
     * accounts that have both a card type and a suffix. Errors are ignored.
     */
    fun getBillingSchemesForBasket() {
        dataProviderS.getBillingSchemesForBasket(
                { schemes ->
                    mBasketBillingSchemes.value = schemes
                    val allAccounts : MutableList<BillingAccount> = mutableListOf()

                    schemes?.forEach { scheme -> allAccounts.addAll(scheme.accounts.filter { !it.cardtype.isNullOrEmpty() && !it.cardsuffix.isNullOrEmpty() }) }

                    // Each default account overwrites the one before it, so when there are several
                    // the last in scheme order wins. When there is none, an earlier default stays.
                    allAccounts.forEach { account -> if (account.isdefault) { mDefaultBillingAccount.value = account } }
                    mSavedBillingAccounts.value = allAccounts
                },
                { }
        )
    }

    /**
     * Returns the id of the last gift-card scheme among the bag's schemes, or null when none is
     * loaded. applyNewGiftCard treats null as gift cards not being accepted.
     */
    fun getGiftcardSchemeId(): Int? {
        var schemeId: Int? = null
        mBasketBillingSchemes.value?.let { schemes ->
            schemes.forEach { scheme ->
                if(scheme.isGiftCard()) { schemeId = scheme.id }
            }
        }

        return schemeId
    }

    fun getUserGiftCards() {
        dataProviderS.getUserGiftCards({
            it?.let {
                mGiftCards.value = filterUserGiftCardsByBillingAccounts(it.toMutableList())
            }
        }, {
            mErrorResponse.postValue(Event(it))
        })
    }

    // Drops the first card whose last four digits match each saved gift card account
    fun filterUserGiftCardsByBillingAccounts(cards: MutableList<GiftCard>): List<GiftCard> {
        // Example: two saved gift accounts with suffix 1234 and cards ending 1234, 1234 and 5678
        // leave only the 5678 card, one removal per account. The list passed in is modified in
        // place and then returned.
        val giftCardAccounts = mSavedBillingAccounts.value?.filter { it.isGiftCard() }

        giftCardAccounts?.forEach { giftccAccount ->
            val matchedIndex = cards.indexOfFirst { giftcc ->
                giftcc.card_number?.takeLast(4) == giftccAccount.cardsuffix
            }
            if (matchedIndex != -1) { cards.removeAt(matchedIndex) }
        }

        return cards
    }

    fun setPaymentMode(mode: String?) { mSelectedPaymentMethod.value = mode }

    // function returns the difference between basket total and billing accounts
    fun getRemainingBalance(): Double {
        // Basket total minus the sum of applied payment amounts, rounded, with a missing basket
        // counting as 0. Example: a total of 25.00 with payments of 10.00 and 15.00 gives 0.0,
        // which callers treat as fully covered. The result goes negative when payments exceed the
        // total.
        val basketTotal: Float = if(mBasket.value != null) mBasket.value!!.total else 0f
        val billingAccountsTotal = mBasketBillingAccounts.value?.sumOf { it.amount } ?: 0.0

        return roundCurrency(basketTotal.minus(billingAccountsTotal.toDouble()))
    }

    /**
     * Function should be called when a price change occurs for the basket, in order to proactively
     * re-distribute payment method amounts to match the new total
     * OR in the case that the basket has Round Up opt in and its donation no longer matches the
     * new round up amount, we calculate a new round up amount and set the basket.
     */
    fun adjustPaymentMethodsAfterPriceChange() {
        // The first apply always refreshes mBasketRoundupAmount. apply returns its receiver, so
        // the labelled second block runs on the same basket, and this.total, this.tip and
        // roundUpDonation() all refer to it. Nothing runs without a basket.
        mBasket.value?.apply {
            mBasketRoundupAmount.postValue(getRoundUpAmount(null))
        }?.apply basketApply@{
            if (mBasketRoundupOptedIn.value == true) {
                // When the user is opted in and the donation still equals the round-up needed for
                // the pre-donation total, only the payments are rescaled. Otherwise the else
                // branch sets a new round-up first and rescales inside its callback.
                if (this.roundUpDonation() != null && getRoundUpAmount(mBasket.value) == this.roundUpDonation()!!.amount) {
                    // read in current payment method amounts
                    val billingAccountsCopy = arrayListOf<BasketBillingAccount>()
                    val billingAccounts = mBasketBillingAccounts.value
                    // Rescaling runs only when the payments covered the whole previous total and
                    // at least one payment exists.
                    if (mPaymentsSetToFull.value == true && billingAccounts != null && billingAccounts.size > 0) {
                        // vars for tip calcs
                        val currentBalance = getRemainingBalance()
                        val currentTotal = this.total.toDouble()
                        // Total minus (total − applied) reduces to the sum of the applied payment
                        // amounts.
                        val currentNonTipTotal = currentTotal.minus(currentBalance)
                        var tipRemaining: Double? =
                            if (this.tip > 0) roundCurrency(this.tip) else null

                        // Skipped when the payments already match the total, or when the balance
                        // equals the applied sum.
                        if (currentBalance != 0.0 && currentBalance != currentNonTipTotal) {

                            // Each amount grows by amount × balance ÷ applied, rounded to cents,
                            // so the amounts scale by new total ÷ old sum. Example: payments of
                            // 10.00 and 5.00 against a new total of 20.00 give a balance of 5.00,
                            // a factor of 1/3, and amounts of 13.33 and 6.67. The last payment
                            // absorbs any leftover cents so that the sum equals the total.
                            val adjustmentFactor: Double = currentBalance.div(currentNonTipTotal)
                            var computedTotal = 0.0 // for checking if correction is needed at the end

                            // run loop to make percentage adjustments on all payment method amounts and tip (potential FP discrepancy here)
                            for ((idx, billingAccount) in billingAccounts.withIndex()) {
                                val adjustedAmount =
                                    roundCurrency(round(billingAccount.amount.times(adjustmentFactor).times(100.0)).div(100.0))
                                billingAccount.amount = billingAccount.amount.plus(adjustedAmount)
                                computedTotal = computedTotal.plus(roundCurrency(billingAccount.amount))

                                // if on last item and our total off by FP value, adjust it
                                if (idx + 1 == billingAccounts.size && computedTotal != currentTotal) {
                                    // adjust to cover discrepancy
                                    val discrepancy = roundCurrency(currentTotal.minus(computedTotal))
                                    billingAccount.amount = roundCurrency(billingAccount.amount.plus(discrepancy))
                                }
                                // Update item tip details
                                if (tipRemaining != null && tipRemaining > 0.0 && billingAccount.amount > tipRemaining) {
                                    // The basket tip is handed out in list order. A payment larger
                                    // than the remaining tip takes all of it; otherwise it takes
                                    // its whole amount and the rest carries on. Example: a tip of
                                    // 3.00 over payments of 2.00 and 10.00 gives tip portions of
                                    // 2.00 and 1.00. Payments after the tip is used up get null.
                                    billingAccount.tipportion = roundCurrency(tipRemaining)
                                    tipRemaining = null
                                } else if (tipRemaining != null && tipRemaining > 0.0) {
                                    billingAccount.tipportion = roundCurrency(billingAccount.amount)
                                    tipRemaining = roundCurrency(tipRemaining.minus(billingAccount.amount))
                                } else {
                                    billingAccount.tipportion = null
                                }
                                // add tip and amount values into our list copy
                                billingAccountsCopy.add(
                                    billingAccount
                                )
                            }
                            // Update our UI data object with the new values
                            mBasketBillingAccounts.value = billingAccountsCopy
                            // The copy holds the same objects, already changed in place; assigning
                            // a new list is what notifies observers. The notice goes out only the
                            // first time, until init or clearBasketData resets the flag.
                            if (billingAccounts.size > 0 && mDidShowPriceAjustAlert.value == false) {
                                mDidShowPriceAjustAlert.value = true
                                mPaymentsUpdated.value = Event("Your payment method amounts were automatically adjusted to match the new bag total.")
                            }
                        }
                    }
                } else {
                    // The donation is missing or stale, so the freshly computed round-up is sent
                    // and the payments are rescaled in setRoundup's callback. Results there go
                    // through postValue.
                    val roundUpAmount = getRoundUpAmount(null)
                    setRoundup(roundUpAmount, mBasket.value!!) { mutableBasket ->
                        // read in current payment method amounts
                        val billingAccountsCopy = arrayListOf<BasketBillingAccount>()
                        val billingAccounts = mBasketBillingAccounts.value
                        if (mPaymentsSetToFull.value == true && billingAccounts != null && billingAccounts.size > 0) {
                            // vars for tip calcs
                            val currentBalance = getRemainingBalance()
                            // Prefers the total of the basket setRoundup returned, which includes
                            // the new donation. When that call failed and passed null, it falls
                            // back to this basket's total.
                            val currentTotal = mutableBasket?.total?.toDouble() ?: this.total.toDouble()
                            val currentNonTipTotal = currentTotal.minus(currentBalance)
                            var tipRemaining: Double? =
                                if (this.tip > 0) roundCurrency(this.tip) else null

                            if (currentBalance != 0.0 && currentBalance != currentNonTipTotal) {

                                val adjustmentFactor: Double = currentBalance.div(currentNonTipTotal)
                                var computedTotal = 0.0 // for checking if correction is needed at the end

                                // run loop to make percentage adjustments on all payment method amounts and tip (potential FP discrepancy here)
                                for ((idx, billingAccount) in billingAccounts.withIndex()) {
                                    val adjustedAmount =
                                        roundCurrency(round(billingAccount.amount.times(adjustmentFactor).times(100.0)).div(100.0))
                                    billingAccount.amount = billingAccount.amount.plus(adjustedAmount)
                                    computedTotal = computedTotal.plus(roundCurrency(billingAccount.amount))

                                    // if on last item and our total off by FP value, adjust it
                                    if (idx + 1 == billingAccounts.size && computedTotal != currentTotal) {
                                        // adjust to cover discrepancy
                                        val discrepancy = roundCurrency(currentTotal.minus(computedTotal))
                                        billingAccount.amount = roundCurrency(billingAccount.amount.plus(discrepancy))
                                    }
                                    // Update item tip details
                                    if (tipRemaining != null && tipRemaining > 0.0 && billingAccount.amount > tipRemaining) {
                                        billingAccount.tipportion = roundCurrency(tipRemaining)
                                        tipRemaining = null
                                    } else if (tipRemaining != null && tipRemaining > 0.0) {
                                        billingAccount.tipportion = roundCurrency(billingAccount.amount)
                                        tipRemaining = roundCurrency(tipRemaining.minus(billingAccount.amount))
                                    } else {
                                        billingAccount.tipportion = null
                                    }
                                    // add tip and amount values into our list copy
                                    billingAccountsCopy.add(
                                        billingAccount
                                    )
                                }
                                // Update our UI data object with the new values
                                mBasketBillingAccounts.postValue(billingAccountsCopy)
                                if (billingAccounts.size > 0 && mDidShowPriceAjustAlert.value == false) {
                                    mDidShowPriceAjustAlert.postValue(true)
                                    mPaymentsUpdated.postValue(Event("Your payment method amounts were automatically adjusted to match the new bag total."))
                                }
                            }
                        }
                    }
                }
            } else {
                // read in current payment method amounts
                val billingAccountsCopy = arrayListOf<BasketBillingAccount>()
                val billingAccounts = mBasketBillingAccounts.value
                // Not opted in: the payments are rescaled directly against the current total, by
                // the same rules as above.
                if (mPaymentsSetToFull.value == true && billingAccounts != null && billingAccounts.size > 0) {
                    // vars for tip calcs
                    val currentBalance = getRemainingBalance()
                    val currentTotal = this.total.toDouble()
                    val currentNonTipTotal = currentTotal.minus(currentBalance)
                    var tipRemaining: Double? =
                        if (this.tip > 0) roundCurrency(this.tip) else null

                    if (currentBalance != 0.0 && currentBalance != currentNonTipTotal) {

                        val adjustmentFactor: Double = currentBalance.div(currentNonTipTotal)
                        var computedTotal = 0.0 // for checking if correction is needed at the end

                        // run loop to make percentage adjustments on all payment method amounts and tip (potential FP discrepancy here)
                        for ((idx, billingAccount) in billingAccounts.withIndex()) {
                            val adjustedAmount =
                                roundCurrency(round(billingAccount.amount.times(adjustmentFactor).times(100.0)).div(100.0))
                            billingAccount.amount = billingAccount.amount.plus(adjustedAmount)
                            computedTotal = computedTotal.plus(roundCurrency(billingAccount.amount))

                            // if on last item and our total off by FP value, adjust it
                            if (idx + 1 == billingAccounts.size && computedTotal != currentTotal) {
                                // adjust to cover discrepancy
                                val discrepancy = roundCurrency(currentTotal.minus(computedTotal))
                                billingAccount.amount = roundCurrency(billingAccount.amount.plus(discrepancy))
                            }
                            // Update item tip details
                            if (tipRemaining != null && tipRemaining > 0.0 && billingAccount.amount > tipRemaining) {
                                billingAccount.tipportion = roundCurrency(tipRemaining)
                                tipRemaining = null
                            } else if (tipRemaining != null && tipRemaining > 0.0) {
                                billingAccount.tipportion = roundCurrency(billingAccount.amount)
                                tipRemaining = roundCurrency(tipRemaining.minus(billingAccount.amount))
                            } else {
                                billingAccount.tipportion = null
                            }
                            // add tip and amount values into our list copy
                            billingAccountsCopy.add(
                                billingAccount
                            )
                        }
                        // Update our UI data object with the new values
                        mBasketBillingAccounts.value = billingAccountsCopy
                        if (billingAccounts.size > 0 && mDidShowPriceAjustAlert.value == false) {
                            mDidShowPriceAjustAlert.value = true
                            mPaymentsUpdated.value = Event("Your payment method amounts were automatically adjusted to match the new bag total.")
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a tip needed number or null, based on tip requirements and
     * payment method amounts selected
     */
    fun getCurrentTipNeeded(): Double? {
        // Get the difference between the tip needed and tip applied
        var tipNeeded =
            if (mBasket.value != null) {
                if (mBasket.value!!.tip > 0) mBasket.value!!.tip else null
            } else {
                null
            }

        // Subtracts the tip portions already placed on payments. Example: a basket tip of 3.00
        // with one payment carrying 2.00 leaves 1.00. With no payments it returns the full 3.00,
        // and a tip of zero always gives null.
        if (tipNeeded != null && mBasketBillingAccounts.value != null && mBasketBillingAccounts.value!!.size > 0) {
            val amountApplied = mBasketBillingAccounts.value!!.fold(0.0) { acc, basketBillingAccount ->
                if (basketBillingAccount.tipportion != null) {
                    acc.plus(basketBillingAccount.tipportion!!)
                } else {
                    acc
                }
            }
            tipNeeded = tipNeeded.minus(amountApplied) // might be 0 on perfectly applied tips
        }
        return tipNeeded
    }

    /**
     * Adds a new credit card payment method for the given amount
     */
    fun applyNewCreditCard(
        name: String,
        number: String,
        expiration: String,
        cvv: String,
        zip: String,
        saveForFuture: Boolean,
        saveAsDefault: Boolean,
        amount: Double
    ) {
        // Adds a card line to the bag's payments without calling the server; the line is sent with
        // the order in submitOrder. The expiration must contain a slash, as validateCCExp
        // enforces, or the split below has no second part.
        var billingAccounts = mBasketBillingAccounts.value
        // expiration is given as month/year
        val expirationParts = expiration.split("/")
        // Values under 2000 get 2000 added, while four-digit years pass through unchanged.
        val parsedYear = expirationParts[1].toInt()
        // two-digit years are turned into full years
        val expiryYear = if (parsedYear < 2000) parsedYear + 2000 else parsedYear
        val expiryMonth = expirationParts[0].toInt()
        // the tip portion can't exceed the amount paid with this method
        val currentTipNeeded = getCurrentTipNeeded()
        // Example: with 3.00 of tip still needed, a 2.00 payment gets a 2.00 tip portion. With no
        // tip needed the portion is null.
        val tipPortion = if (currentTipNeeded != null && currentTipNeeded > amount) amount else currentTipNeeded
        val billingAccount = BasketBillingAccount(
            "creditcard", amount, name, number, expiryYear, expiryMonth, cvv,
            null, null, null, null, zip, tipPortion, null, saveForFuture.toString(), saveAsDefault.toString(),
            null, null, null, null
        )
        if (saveAsDefault) {
            // Only the last four digits are kept; submitOrder uses them to mark the saved account
            // as default after a successful order.
            mNewDefaultCard.value = number.takeLast(4)
        }
        // An existing non-empty list is appended to in place; otherwise a new list is made.
        // Setting the value, even with the same instance, is what notifies observers.
        if (billingAccounts != null && billingAccounts.any()) {
            billingAccounts.add(billingAccount)
        } else {
            billingAccounts = arrayListOf(billingAccount)
        }
        mBasketBillingAccounts.value = billingAccounts
        // Compares exactly with getRemainingBalance's rounded result, so any leftover cent leaves
        // the flag false and adjustPaymentMethodsAfterPriceChange idle.
        mPaymentsSetToFull.value = getRemainingBalance() == 0.0
        mSelectedPaymentMethod.value = null
        mPaymentApplied.value = Event(true)
    }

    /**
     * Adds a new gift card payment method for the given amount, or reports an error
     * if the store doesn't accept gift cards
     */
    fun applyNewGiftCard(number: String, pin: String, amount: Double) {
        // Only the last 14 characters of the number are sent, together with the pin, as billing
        // fields.
        val cardNumber = number.takeLast(14)
        var billingAccounts = mBasketBillingAccounts.value
        val billingFields = listOf(BillingField("number", cardNumber), BillingField("pin", pin))
        val giftcardSchemeId = getGiftcardSchemeId()
        // the tip portion can't exceed the amount paid with this method
        val currentTipNeeded = getCurrentTipNeeded()
        val tipPortion = if (currentTipNeeded != null && currentTipNeeded > amount) amount else currentTipNeeded
        // Gift cards need a gift-card scheme on the bag. Without one no line is added and an error
        // is shown instead.
        if (giftcardSchemeId != null) {
            val billingAccount = BasketBillingAccount(
                "storedvalue", amount, null, null, null, null, null,
                null, null, null, null, null, tipPortion, null, null, null, null, giftcardSchemeId, null, billingFields
            )
            if (billingAccounts != null && billingAccounts.any()) {
                billingAccounts.add(billingAccount)
            } else {
                billingAccounts = arrayListOf(billingAccount)
            }
            mBasketBillingAccounts.value = billingAccounts
            mPaymentsSetToFull.value = getRemainingBalance() == 0.0
            mSelectedPaymentMethod.value = null
            mPaymentApplied.value = Event(true)
        } else {
            mErrorTitle.value = "Gift Card Not Accepted"
            mErrorResponse.value = Event("The store is not currently accepting gift cards for online orders.")
        }
    }

    /**
     * Adds a saved billing account as a payment method for the given amount
     */
    fun applyExistingBillingAccount(billingAccount: BillingAccount, amount: Double, notifyUser: Boolean) {
        var billingAccounts = mBasketBillingAccounts.value
        // Zero or negative amounts are ignored. notifyUser false suppresses the paymentApplied
        // event, which is how initializeUserDefaultPayment calls it.
        if (amount > 0.0) {
            // the tip portion can't exceed the amount paid with this method
            val currentTipNeeded = getCurrentTipNeeded()
            val tipPortion = if (currentTipNeeded != null && currentTipNeeded > amount) amount else currentTipNeeded
            val basketBillingAccount = BasketBillingAccount(
                "billingaccount", amount, null, null, null, null,
                null, null, null, null, null, null, tipPortion, null, null, null, billingAccount.accountid, null,
                billingAccount, null
            )
            if (billingAccounts != null && billingAccounts.any()) {
                billingAccounts.add(basketBillingAccount)
            } else {
                billingAccounts = arrayListOf(basketBillingAccount)
            }
            mBasketBillingAccounts.value = billingAccounts
            mPaymentsSetToFull.value = getRemainingBalance() == 0.0
            mSelectedPaymentMethod.value = null
            if (notifyUser) {
                mPaymentApplied.value = Event(true)
            }
        }
    }

    /**
     * Applies one of the user's saved gift cards, looked up by card number
     */
    fun applySavedUserGiftCard(giftCardId: String, amount: Double) {
        val giftCards = mGiftCards.value
        if (giftCards != null) {
            // Matches on card_number, then passes the saved number and pin through
            // applyNewGiftCard, which keeps the last 14 characters of the number.
            val giftCard = giftCards.firstOrNull { it.card_number == giftCardId }
            if (giftCard != null) {
                applyNewGiftCard(giftCard.card_number!!, giftCard.pin!!, amount)
            }
        }
    }

    fun applyRefuel() {
        // Refuel needs a refuel-friendly handoff mode on the basket; otherwise only an error is
        // shown.
        if (mBasket.value?.isRefuelFriendlyHandoffMode == true) {
            var billingAccounts = mBasketBillingAccounts.value
            // Existing payments are cleared in place first, so the remaining balance, and with it
            // the refuel line, equals the full basket total.
            billingAccounts?.clear()
            val remainingBalance = getRemainingBalance()
            val refuelCardBillingAccount = BasketBillingAccount(
                "refuel", remainingBalance, null, null, null, null, null, null, null, null, null, null,
                100.0, null, null, null, null, null, null, null
            )
            if (billingAccounts == null || !billingAccounts.any()) {
                billingAccounts = mutableListOf(refuelCardBillingAccount)
            } else {
                billingAccounts.add(refuelCardBillingAccount)
            }
            mBasketBillingAccounts.value = billingAccounts
            mPaymentsSetToFull.value = getRemainingBalance() == 0.0
            mSelectedPaymentMethod.value = null
            mPaymentApplied.value = Event(true)

        } else {
            mErrorTitle.postValue("Cannot Use Refuel")
            mErrorResponse.postValue(Event("Refuel cards can only be used with Drive Thru, Counter Pick Up, and Dine In."))
        }
    }

    fun applyPayinstore() {
        var billingAccounts = mBasketBillingAccounts.value
        // Works like applyRefuel: all payments are cleared and one cash line carries the whole
        // total, rounded. No handoff restriction applies here.
        billingAccounts?.clear()
        val remainingBalance = getRemainingBalance()
        val payInStoreBillingAccount = BasketBillingAccount(
            "cash", roundCurrency(remainingBalance), null, null, null, null, null, null, null, null, null, null,
            100.0, null, null, null, null, null, null, null
        )
        if (billingAccounts == null || !billingAccounts.any()) {
            billingAccounts = mutableListOf(payInStoreBillingAccount)
        } else {
            billingAccounts.add(payInStoreBillingAccount)
        }
        mBasketBillingAccounts.value = billingAccounts
        mPaymentsSetToFull.value = getRemainingBalance() == 0.0
        mSelectedPaymentMethod.value = null
        mPaymentApplied.value = Event(true)
    }

    fun removeBillingAccount(position: Int) {
        var billingAccounts = mBasketBillingAccounts.value
        // position must be a valid index into the current list. The list is changed in place and
        // then set again to notify observers.
        billingAccounts?.removeAt(position)
        mBasketBillingAccounts.value = billingAccounts
        mPaymentsSetToFull.value = getRemainingBalance() == 0.0
    }

    fun initializeUserDefaultPayment() {
        if (mDefaultBillingAccount.value != null) {
            // Seeds the default account only when the bag has no payments yet, so an existing
            // split is never replaced.
            if ((mBasketBillingAccounts.value != null && mBasketBillingAccounts.value?.size != 0)) {
                return
            }

            val remainingBalance = getRemainingBalance()
            // Applies the whole remaining balance without emitting paymentApplied;
            // mHasSetDetaultBillingAccount records that it happened.
            applyExistingBillingAccount(mDefaultBillingAccount.value!!, remainingBalance, false)
            mHasSetDetaultBillingAccount.value = true
        }
    }

    fun validatePaymentsAmount(): Boolean {
        return getRemainingBalance() == 0.0
    }

    fun validateInternally(silently: Boolean): Boolean {
        // Checks only the local basket: a non-empty time wanted, a non-empty delivery mode,
        // payments summing exactly to the total, and complete vehicle details for curbside_real.
        // It never sets mCanCheckout to true.
        val validTimewantedExists = mBasket.value?.timewanted != null && mBasket.value?.timewanted != ""
        val validHandoffModeExists = mBasket.value?.deliverymode != null && mBasket.value?.deliverymode != ""
        val validPaymentsAmount = validatePaymentsAmount()
        var validCurbsideDetailsExist = true
        // Whether vehicle details are required depends on the selected mode, not on the basket's
        // mode.
        if (mSelectedHandoffMode.value == CurbsideReal) {
            if (mCurbsideVehicleMake.value == null || mCurbsideVehicleMake.value == "" ||
                mCurbsideVehicleModel.value == null || mCurbsideVehicleModel.value == "" ||
                mCurbsideVehicleColor.value == null || mCurbsideVehicleColor.value == "" ||
                mCurbsideVehicleLicense.value == null || mCurbsideVehicleLicense.value == ""
            ) {
                validCurbsideDetailsExist = false
            }
        }
        val isBasketValid =
            validPaymentsAmount && validHandoffModeExists && validTimewantedExists && validCurbsideDetailsExist

        // The error title is posted whenever silently is false, even when every check passes.
        if (!silently) {
            mErrorTitle.postValue("Error")
        }
        // Only the first failing rule produces a message, checked in the order time, handoff,
        // payment, curbside. Example: a basket missing both time and payment reports only the time
        // message.
        if (!validTimewantedExists) {
            mCanCheckout.postValue(false)
            mbasketIsValid.postValue(false)
            if (!silently) {
                mErrorResponse.postValue(Event("Please set a valid time for when your order should be ready by."))
            }
        } else if (!validHandoffModeExists) {
            mCanCheckout.postValue(false)
            mbasketIsValid.postValue(false)
            if (!silently) {
                mErrorResponse.postValue(Event("Please select how you would like to receive your order."))
            }
        } else if (!validPaymentsAmount) {
            mCanCheckout.postValue(false)
            mbasketIsValid.postValue(false)
            if (!silently) {
                mErrorResponse.postValue(Event("Please select a payment method and amount to cover the total cost of your bag."))
            }
        } else if (!validCurbsideDetailsExist) {
            mCanCheckout.postValue(false)
            mbasketIsValid.postValue(false)
            if (!silently) {
                mErrorResponse.postValue(Event("Please fill out information on your vehicle to order curbside pickup."))
            }
        }


        return isBasketValid
    }

    fun getBasketFeesTaxes() {
        mWaitingOnValidation.postValue(true)
        dataProviderS.validateBasket(
            { basketCallback ->
                mBasket.value = basketCallback
                mCanCheckout.postValue(true)
                mbasketIsValid.postValue(true)
                mStoreOffline.postValue(false)
                mWaitingOnValidation.postValue(false)
                adjustPaymentMethodsAfterPriceChange()
            },
            { errorResponse ->
                // Error 219 means the store is not accepting orders
                var setStoreOffline = errorResponse?.num != null && errorResponse.num == 219
                // adjustPaymentMethodsAfterPriceChange also runs on failure, against whatever
                // basket is already held.
                mStoreOffline.postValue(setStoreOffline)
                mCanCheckout.postValue(false)
                mbasketIsValid.postValue(false)
                mWaitingOnValidation.postValue(false)
                adjustPaymentMethodsAfterPriceChange()
            })
    }

    /**
     * Runs the internal checks only when internalValidations is true, then asks the server.
     * Success posts the basket, allows checkout and calls onComplete with the string "true". An
     * internal failure calls onComplete(null) without any request, and server errors go to
     * ValidateBasketCallback with requireTimeUpdate, silently and onComplete.
     */
    fun validateBasketWithCallback(
        silently: Boolean,
        internalValidations: Boolean,
        requireTimeUpdate: Boolean,
        onComplete: (String?) -> Unit
    ) {
        mWaitingOnValidation.postValue(true)
        var isInternallyValid = true
        if (internalValidations) {
            isInternallyValid = validateInternally(silently)
        }
        if (isInternallyValid) {
            dataProviderS.validateBasket(
                { basketCallback ->
                    mBasket.postValue(basketCallback)
                    mCanCheckout.postValue(true)
                    mbasketIsValid.postValue(true)
                    mWaitingOnValidation.postValue(false)
                    onComplete("true")
                },
                { err -> ValidateBasketCallback(requireTimeUpdate, this, silently, onComplete).invoke(err!!) }
            )
        } else {
            mWaitingOnValidation.postValue(false)
            onComplete(null)
        }
    }

    fun waitOnBasketUpdates(onComplete: (Boolean) -> Unit) {
        // cBoolean is read once at the start. A cancelled wait answers false immediately, and with
        // nothing in flight the answer is true straight away. Otherwise any earlier polling job is
        // cancelled, so only one loop reports.
        val cBoolean = mCancelWait.value
        if (cBoolean != true) {
            if (isWaiting()) {
                if ((waitingOnBasketJob != null) && waitingOnBasketJob!!.isActive) {
                    waitingOnBasketJob!!.cancel()
                }
                // Polls every 300 ms, up to 100 times, until the basket is no longer updating
                waitingOnBasketJob = viewModelScope.launch(Dispatchers.Default) {
                    // Checks isWaiting every 300 ms for up to 100 rounds, about 30 seconds. When
                    // waiting ends, onComplete runs and the job cancels itself. If it is still
                    // waiting on the last round, an error is posted instead and onComplete is not
                    // called.
                    for (i in 0 until 100) {
                        delay(300)
                        if (isActive) {
                            if (!isWaiting()) {
                                if (cBoolean == true) {
                                    onComplete(false)
                                } else {
                                    onComplete(true)
                                }
                                // cancel() marks the job cancelled, and the next delay then throws
                                // CancellationException, which ends the loop.
                                cancel()
                            } else if (i == 99) {
                                mErrorTitle.postValue("Error #BVM-1391")
                                mErrorResponse.postValue(Event("Order could not be submitted, please try again in a moment."))
                            }
                        }
                    }
                }
            } else {
                onComplete(true)
            }
        } else {
            onComplete(false)
        }
    }

    fun allowWait() {
        mCancelWait.value = false
    }

    fun allowWaitWithCallback(onComplete: (Boolean) -> Unit) {
        var triesCount = 0
        // postValue applies false later on the main thread, so the loop polls for it. Up to 20
        // checks run 300 ms apart, about 6 seconds; reading false calls onComplete(true), and on
        // the last try without it an error is posted and onComplete(false) runs.
        mCancelWait.postValue(false)
        // Polls up to 20 times, 300 ms apart, until the wait is no longer cancelled
        viewModelScope.launch(Dispatchers.Default) {
            while (triesCount < 20) {
                delay(300)
                if (isActive) {
                    if (mCancelWait.value == false) {
                        onComplete(true)
                        cancel()
                    } else {
                        if (triesCount == 19) {
                            mErrorTitle.postValue("Error #BVM-1390")
                            mErrorResponse.postValue(Event("Order could not be submitted, please try again in a moment."))
                            onComplete(false)
                        }
                    }
                }
                triesCount++
            }
        }
    }

    /**
     * Sets the flag that waitOnBasketUpdates reads and stops any running poll. cancelledSubmit is
     * emitted only if a poll was actually running.
     */
    fun cancelWait() {
        mCancelWait.value = true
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
        // True while any in-flight flag is set or either validation job is active;
        // mWaitingOnFundraiser is not part of it.
        return mWaitingOnTip.value == true || mWaitingOnValidation.value == true || validateBasketActive || validateCallbackActive || mWaitingOnHandoffMode.value == true || mWaitingOnDeliveryAddress.value == true || mWaitingOnReward.value == true || mWaitingOnPromo.value == true || mWaitingOnTimeWanted.value == true
    }

    fun submitOrder(onComplete: (Boolean) -> Unit) {
        // The order starts with every field null except the bag's payment lines. Curbside and
        // guest details are added below when present.
        val order = Order(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, billingaccounts = mBasketBillingAccounts.value)
        if (mBasket.value?.deliverymode == "curbside_real") {
            order.deliverymode = "curbside_real"
            order.vehicle = CurbsideVehicle(make = mCurbsideVehicleMake.value, model = mCurbsideVehicleModel.value, color = mCurbsideVehicleColor.value, license_plate = mCurbsideVehicleLicense.value)
        }
        // A guest stored by submitGuestUser marks the order as guest and supplies its name, email
        // and contact number.
        mGuestuser.value?.also {
            order.usertype = "guest"
            order.firstname = it.firstname
            order.lastname = it.lastname
            order.emailaddress = it.emailaddress
            order.contactnumber = it.contactnumber
        }
        dataProviderS.submitSplitOrder(order, {
            if (it != null) {
                mConfirmation.value = it
                // The location is copied to mConfirmedLocation before clearBasketData replaces
                // mLocation; in the other order the confirmed location would be null.
                mConfirmedLocation.value = mLocation.value
                if (mNewDefaultCard.value != null) {
                    dataProviderS.setBillingAccountAsDefault(mNewDefaultCard.value.toString())
                }
                clearBasketData()
                // A null confirmation calls nothing. Errors emit a message but never call
                // onComplete, so callers only hear about success.
                onComplete(true)
            }
        }, {
            mErrorTitle.value = "Order could not be placed"
            if (it == "An unknown error occurred.") {
                mErrorResponse.value = Event("Please make sure you have completed all required fields.")
            } else {
                mErrorResponse.value = Event(it!!)
            }
        })
    }

    fun getFullUser() {
        dataProviderS.getFullUser { user ->
            mFullUser.postValue(user)
        }
    }

    fun resetContinueData() {
        mFirstName.value = null
        mFirstNameError.value = null
        mFirstNameValid.value = false
        mLastName.value = null
        mLastNameError.value = null
        mLastNameValid.value = false
        mEmail.value = null
        mEmailError.value = null
        mEmailValid.value = false
        mCellPhone.value = null
        mCellPhoneError.value = null
        mCellPhoneValid.value = false
        mBirthday.value = null
        mBirthdayError.value = null
        mBirthdayValid.value = false
        mPassword.value = null
        mPasswordError.value = null
        mPasswordValid.value = false

        mDeviceNeedsRegistered.value = false
    }
    /**
     * Stores the guest for submitOrder without contacting the server; onComplete always receives
     * true.
     */
    fun submitGuestUser(guest: GuestUser, onComplete: (Boolean) -> Unit) {
        mGuestuser.value = guest
        onComplete(true)
    }
    fun submitLogin(
        email: String,
        password: String
    ) {
        // Success stores the user and emits the "loggedin" navigation event. The generic unknown
        // error becomes an incorrect-credentials message.
        dataProviderS.logIn(
            email,
            password,
            { user ->
                mUser.value = user
                mNavigateToCheckout.value = Event("loggedin")
            },
            { error ->
                mErrorTitle.value = "Could not log in"
                if (error == "An unknown error occurred.") {
                    mErrorResponse.value = Event("Email or password incorrect. Please try again.")
                } else {
                    mErrorResponse.value = Event(error)
                }
            }
        )
    }
    fun submitRegistration(
        fname: String,
        lname: String,
        email: String,
        password: String,
        contactnumber: String,
        birthday: String
    ) {
        // The current basket id, or null, is sent along with the new account details.
        val basketId = mBasket.value?.id
        dataProviderS.createUser(
            fname,
            lname,
            email,
            password,
            contactnumber,
            birthday,
            basketId,
            { user ->
                mUser.value = user
                mNavigateToCheckout.value = Event("registered")
            },
            { error ->
                mErrorTitle.value = "Could not register"
                if (error == "An unknown error occurred.") {
                    mErrorResponse.value = Event("Please make sure all fields have been filled.")
                } else {
                    mErrorResponse.value = Event(error)
                }
            }
        )
    }
    fun setFirstName(input: String?) {
        val isValid = firstNameValid(input)
        // The value is stored only when it passes and differs from the current one; the validator
        // updates the error and valid flags either way.
        if (input != mFirstName.value && isValid) {
            mFirstName.value = input
        }
    }
    private fun firstNameValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        // input!! runs before the empty check, so callers must pass a non-null string; an empty
        // string reaches the empty-name message. lastNameValid, emailValid and passwordValid
        // follow the same rule.
        val isTooLong = input!!.length > 36
        if (isEmpty) {
            mFirstNameError.value = "Please provide a first name."
        } else if (isTooLong) {
            mFirstNameError.value = "First name too long (36 characters max)"
        } else {
            isValid = true
        }
        if (isValid) {
            mFirstNameError.value = null
        }
        mFirstNameValid.value = isValid
        return isValid
    }
    fun setLastName(input: String?) {
        val isValid = lastNameValid(input)
        if (input != mLastName.value && isValid) {
            mLastName.value = input
        }
    }
    private fun lastNameValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        val isTooLong = input!!.length > 36
        if (isEmpty) {
            mLastNameError.value = "Please provide a last name."
        } else if (isTooLong) {
            mLastNameError.value = "Last name too long (36 characters max)"
        } else {
            isValid = true
        }
        if (isValid) {
            mLastNameError.value = null
        }
        mLastNameValid.value = isValid
        return isValid
    }
    fun setEmail(input: String?) {
        val isValid = emailValid(input)
        if (input != mEmail.value && isValid) {
            mEmail.value = input
        }
    }
    private fun emailValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        // Checks run in the order empty, Android's Patterns.EMAIL_ADDRESS match, then length over
        // 128, and the first failure sets the message.
        val matchesPattern = Patterns.EMAIL_ADDRESS.matcher(input).matches()
        val isTooLong = input!!.length > 128
        if (isEmpty) {
            mEmailError.value = "Please enter an email address"
        } else if (!matchesPattern) {
            mEmailError.value = "Please enter a valid email address"
        } else if (isTooLong) {
            mEmailError.value = "Email address too long (128 characters max)"
        } else {
            isValid = true
        }
        if (isValid) {
            mEmailError.value = null
        }
        mEmailValid.value = isValid
        return isValid
    }
    fun setPassword(input: String?) {
        val isValid = passwordValid(input)
        if (input != mPassword.value && isValid) {
            mPassword.value = input
        }
    }
    private fun passwordValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        // Valid lengths run from 7 to 128 characters; no character classes are required.
        val isTooShort = input!!.length < 7
        val isTooLong = input.length > 128
        if (isEmpty) {
            mPasswordError.value = "Please enter a password"
        } else if (isTooShort) {
            mPasswordError.value = "Password must be at least 7 characters"
        } else if (isTooLong) {
            mPasswordError.value = "Password too long (128 characters max)"
        } else {
            isValid = true
        }
        if (isValid) {
            mPasswordError.value = null
        }
        mPasswordValid.value = isValid
        return isValid
    }
    fun setCellPhone(input: String?) {
        val isValid = cellPhoneValid(input)
        if (input != mCellPhone.value && isValid) {
            mCellPhone.value = input
        }
    }
    private fun cellPhoneValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        // Needs a match with Android's Patterns.PHONE and more than 9 characters, counting any
        // spaces or punctuation that were typed.
        val isPhone = Patterns.PHONE.matcher(input).matches() && input != null && input.length > 9
        if (isEmpty) {
            mCellPhoneError.value = "Please enter a cell phone number"
        } else if (!isPhone) {
            mCellPhoneError.value = "Please enter a valid cell phone number"
        } else {
            isValid = true
        }
        if (isValid) {
            mCellPhoneError.value = null
        }
        mCellPhoneValid.value = isValid
        return isValid
    }
    fun updatePhone(contactnumber: String) {
        // The profile is held in a Ref.ObjectRef that PhoneUserCapture receives. When no profile
        // is cached, the fetch is started, and the update below runs only if element is non-null
        // by the time it is checked.
        val fullUser = Ref.ObjectRef<User>()
        fullUser.element = mFullUser.value
        if (fullUser.element == null) {
            dataProviderS.getFullUser(PhoneUserCapture(fullUser))
        }
        if (fullUser.element != null) {
            val basketId = mBasket.value?.id
            // Sends the existing names, email and birthday with the new number, null as the fourth
            // and fifth arguments, and the current basket id. Success refreshes the stored user
            // with no-op handlers and emits Event("true").
            dataProviderS.updateUser(
                fullUser.element!!.first_name, fullUser.element!!.last_name, fullUser.element!!.email, null, null, contactnumber, fullUser.element!!.birthday, basketId,
                { user ->
                    dataProviderS.persistUserFromAuth(PhoneUpdateNoOp, PhoneUpdateErrorNoOp)
                    mNavigateToCheckout.value = Event("true")
                },
                { error ->
                    mErrorTitle.value = "Could not update account"
                    if (error == "An unknown error occurred.") {
                        mErrorResponse.value = Event("Please try again later.")
                    } else {
                        mErrorResponse.value = Event(error)
                    }
                }
            )
        }
    }
    fun setBirthday(input: String?) {
        val isValid = birthdayValid(input)
        if (input != mBirthday.value && isValid) {
            mBirthday.value = input
        }
    }
    fun birthdayValid(input: String?): Boolean {
        var isValid = false
        val isEmpty = input == "" || input == null
        // The date picker writes month/day/year without zero padding, e.g. "5/7/1990".
        val hasDateShape = input != null && input.matches(Regex("\\d{1,2}/\\d{1,2}/\\d{4}"))
        // matches requires the whole string to fit, so stray spaces fail; only the digit shape is
        // checked.
        if (isEmpty) {
            mBirthdayError.value = "Please select a date."
        } else if (!hasDateShape) {
            mBirthdayError.value = "Please enter a valid date in the format mm/dd/yyyy."
        } else {
            isValid = true
        }
        if (isValid) {
            mBirthdayError.value = null
        }
        mBirthdayValid.value = isValid
        return isValid
    }
    fun setDeviceNeedsRegistered(needsRegistered: Boolean) {
        mDeviceNeedsRegistered.postValue(needsRegistered)
    }
    fun setNotificationsPrompted() {
        dataProviderS.saveNotificationsPrompted()
        mNotificationsPrompted.value = true
    }
    fun getNotificationsPrompted() {
        mNotificationsPrompted.value = dataProviderS.getNotificationsPrompted()
    }
    fun setUserNotificationOptIn(optIn: Boolean) {
        dataProviderS.setUserNotificationOptIn(optIn)
    }
    fun registerDeviceToken() {
        // Registers the device only for a signed-in user with an auth token; both outcomes are
        // ignored.
        if (mUser.value != null && mUser.value!!.auth_token != null) {
            dataProviderS.registerDeviceToken(
                {},
                { error ->
                }
            )
        }
    }
    /**
     * Success emits "Submitted". The generic unknown error becomes a not-submitted message.
     */
    fun forgotPassword(email: String) {
        dataProviderS.forgotPassword(
            email,
            { message ->
                mForgotPassworedRequested.value = Event("Submitted")
            },
            { error ->
                mErrorTitle.value = "Could not submit"
                if (error == "An unknown error occurred.") {
                    mErrorResponse.value = Event("Your request could not be submitted.")
                } else {
                    mErrorResponse.value = Event(error)
                }
            }
        )
    }

    /**
     * Success emits "Sent"; errors pass through as received and no error title is set.
     */
    fun resendEmailConfirmation() {
        dataProviderS.resendEmailConfirmation(
            { response: Boolean ->
                mEmailConfirmationSent.value = Event("Sent")
            },
            { error ->
                mErrorResponse.value = Event(error)
            }
        )
    }

    fun finalValidationThenSubmit() {}
}
