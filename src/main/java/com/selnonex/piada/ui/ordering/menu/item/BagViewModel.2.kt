package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.BillingScheme
import com.selnonex.piada.data.models.OrderConfirmation
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.helpers.Event
import org.joda.time.DateTime

/**
 * AndroidViewModel keeps this state for the life of its ViewModelStore owner, so values survive
 * configuration changes such as rotation. It holds the Application, not an Activity.
 */
class BagViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every holder starts with no value, so reading value returns null until something sets it,
     * and that includes the Boolean flags. These are var, so assigning a new MutableLiveData
     * leaves observers attached to the old instance, and they stop getting updates. Set value
     * instead of replacing the holder.
     */
    var mSelectedAddress: MutableLiveData<String> = MutableLiveData()
    var mSelectedHandoffMode: MutableLiveData<String> = MutableLiveData()
    var mCachedSelectedHandoffMode: MutableLiveData<String> = MutableLiveData()
    var mCachedTimeWanted: MutableLiveData<DateTime> = MutableLiveData()
    var mSelectedPaymentMethod: MutableLiveData<String> = MutableLiveData()
    var mPaymentsSetToFull: MutableLiveData<Boolean> = MutableLiveData()
    var mSettingRoundUp: MutableLiveData<Event<Boolean>> = MutableLiveData()

    var mBasketBillingAccounts: MutableLiveData<List<BasketBillingAccount>> = MutableLiveData()
    var mDefaultBillingAccount: MutableLiveData<BillingAccount> = MutableLiveData()
    var mSavedBillingAccounts: MutableLiveData<List<BillingAccount>> = MutableLiveData()
    var mBasketBillingSchemes: MutableLiveData<List<BillingScheme>> = MutableLiveData()
    var mHasSetDetaultBillingAccount: MutableLiveData<Boolean> = MutableLiveData()

    var mLocation: MutableLiveData<Restaurant> = MutableLiveData()
    var mStoreMessages: MutableLiveData<Array<String>> = MutableLiveData()
    var mConfirmation: MutableLiveData<OrderConfirmation> = MutableLiveData()
    var mConfirmedLocation: MutableLiveData<Restaurant> = MutableLiveData()
    var mCanCheckout: MutableLiveData<Boolean> = MutableLiveData()
    var mModifyMenuItem: MutableLiveData<com.selnonex.piada.data.models.MenuItem> = MutableLiveData()
    var mModifyBasketItem: MutableLiveData<BasketItem> = MutableLiveData()
    var mBasketRoundupAmount: MutableLiveData<Double> = MutableLiveData()
    var mBasketRoundupOptedIn: MutableLiveData<Boolean> = MutableLiveData()

    var mWaitingOnTip: MutableLiveData<Boolean> = MutableLiveData()
    var mWaitingOnValidation: MutableLiveData<Boolean> = MutableLiveData()
    var mWaitingOnHandoffMode: MutableLiveData<Boolean> = MutableLiveData()
    var mWaitingOnDeliveryAddress: MutableLiveData<Boolean> = MutableLiveData()
    var mWaitingOnReward: MutableLiveData<Boolean> = MutableLiveData()
    var mWaitingOnPromo: MutableLiveData<Boolean> = MutableLiveData()
    var mWaitingOnFundraiser: MutableLiveData<Boolean> = MutableLiveData()
    var mWaitingOnTimeWanted: MutableLiveData<Boolean> = MutableLiveData()

    var mNewDefaultCard: MutableLiveData<String> = MutableLiveData()
    var mDidShowPriceAjustAlert: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Declared val, so this holder can never be swapped out from under its observers.
     */
    val mWaitingToNavigate: MutableLiveData<Boolean> = MutableLiveData()
    var mErrorTitle: MutableLiveData<String> = MutableLiveData()
    var mCancelWait: MutableLiveData<Boolean> = MutableLiveData()
    val mEmailConfirmationSent: MutableLiveData<Event<String>> = MutableLiveData()

    //region Getters/Setters
    val settingRoundUp: LiveData<Event<Boolean>>
        get() = mSettingRoundUp

    /**
     * Only this class can post to this private backing field. Everything else observes the
     * read-only paymentApplied view. The other private pairs below follow the same pattern.
     */
    private val mPaymentApplied: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val paymentApplied: LiveData<Event<Boolean>>
        get() = mPaymentApplied

    private val mNavigateToCheckoutReview: MutableLiveData<Event<Boolean>> = MutableLiveData()
    val navigateToCheckoutReview: LiveData<Event<Boolean>>
        get() = mNavigateToCheckoutReview

    /**
     * Internal rather than private, so other code in this module can post to it directly. Outside
     * callers still see only the LiveData getter.
     */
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

    /**
     * Any caller can post to this public val as well as observe it. storeNotified is only a
     * read-only view of the same holder.
     */
    val mStoreNotified: MutableLiveData<Event<String>> = MutableLiveData()
    val storeNotified: LiveData<Event<String>>
        get() = mStoreNotified

    var mRewardsLoaded: MutableLiveData<Boolean> = MutableLiveData()
    var mCurbsideVehicleMake: MutableLiveData<String> = MutableLiveData()
    var mCurbsideVehicleModel: MutableLiveData<String> = MutableLiveData()
    var mCurbsideVehicleColor: MutableLiveData<String> = MutableLiveData()
    var mCurbsideVehicleLicense: MutableLiveData<String> = MutableLiveData()
    //endregion
}
