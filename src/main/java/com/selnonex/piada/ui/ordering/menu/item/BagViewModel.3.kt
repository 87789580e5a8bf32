package com.selnonex.piada.ui.ordering.menu.item

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.DeliveryAddress
import com.selnonex.piada.data.models.Menu
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.helpers.Event
import org.joda.time.DateTime

class BagViewModel(application: Application) : AndroidViewModel(application) {

    internal lateinit var dataProviderS: DataProviderSingleton
    private var mBasket = MutableLiveData<Basket>()
    private var mRewards = MutableLiveData<List<Reward>>()
    private var mUpsells = MutableLiveData<List<MenuItem>>()
    private var bagQuantity = MutableLiveData<Int>()
    private var mHandoffModes = MutableLiveData<ArrayList<String>>()
    private var mUserDeliveryAddresses = MutableLiveData<List<DeliveryAddress>>()
    private var mSelectedAddress = MutableLiveData<String>()
    private var mSelectedHandoffMode = MutableLiveData<String>()
    private var mCachedSelectedHandoffMode = MutableLiveData<String>()
    private var mSelectedPaymentMethod = MutableLiveData<String>()
    private var mBasketBillingAccounts = MutableLiveData<List<BasketBillingAccount>>()
    private var mDefaultBillingAccount = MutableLiveData<BillingAccount>()
    private var mSavedBillingAccounts = MutableLiveData<List<BillingAccount>>()
    private var mLocation = MutableLiveData<Restaurant>()
    private var mStoreMessages = MutableLiveData<Array<String>>()
    private var mCanCheckout = MutableLiveData<Boolean>()
    private var mModifyMenuItem = MutableLiveData<MenuItem>()
    private var mModifyBasketItem = MutableLiveData<BasketItem>()
    private var mBasketRoundupAmount = MutableLiveData<Double>()
    private var mBasketRoundupOptedIn = MutableLiveData<Boolean>()
    private var mWaitingOnReward = MutableLiveData<Boolean>()
    private var mRewardsLoaded = MutableLiveData<Boolean>()
    private var mDidShowPriceAjustAlert = MutableLiveData<Boolean>()
    internal val mNavigateToItem = MutableLiveData<Event<String>>()
    internal val mPromptModifyDialog = MutableLiveData<Event<String>>()
    private val mMenuRetrieved = MutableLiveData<Event<Boolean>>()
    internal val mErrorResponse = MutableLiveData<Event<String>>()
    private val mItemUpdated = MutableLiveData<Event<String>>()

    private val mEmailConfirmationSent = MutableLiveData<Event<String>>()
    val emailConfirmationSent: LiveData<Event<String>>
        get() = mEmailConfirmationSent

    val mStoreOffline = MutableLiveData<Boolean>()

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
        // Replacing these holders instead of clearing them means observers attached to the old
        // objects receive no later values. Anything observing them must re-subscribe after this
        // call.
        mBasketBillingAccounts = MutableLiveData()
        mDefaultBillingAccount = MutableLiveData()
        mSavedBillingAccounts = MutableLiveData()
        mLocation = MutableLiveData()
        // This overrides the false written above, so after a clear mCanCheckout holds null, not
        // false.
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

    fun getBasket() {
        // Handoff mode is only synced when getLocation has already filled mHandoffModes. Calling
        // this first leaves the selected mode untouched.
        mBasket.value = dataProviderS.getBasket()
        mBasket.value?.apply {
            if (deliverymode != null) {
                if (mHandoffModes.value != null) {
                    // The basket's mode is adopted the first time, or when the selection has
                    // drifted from the cached copy. If both hold "pickup" and the basket says
                    // "delivery", nothing changes.
                    if (mCachedSelectedHandoffMode.value == null || mSelectedHandoffMode.value != mCachedSelectedHandoffMode.value) {
                        mSelectedHandoffMode.value = deliverymode
                        mCachedSelectedHandoffMode.value = deliverymode
                        hasRoundUpEnabled()
                    }
                }
            }
        }
    }

    fun getLocation() {

        if (dataProviderS.currentLocation != null) {
            mLocation.value = dataProviderS.currentLocation
            mLocation.value?.let { restaurant ->
                mHandoffModes.value = restaurant.handoffModes
                getStoreMessages(restaurant)
            }
        }
    }

    fun getStoreMessages(restaurant: Restaurant) {
        val messages = ArrayList<String>()

        // A null or empty alert is skipped, so observers get an empty array rather than a blank
        // message.
        if (restaurant.global_alert != null && restaurant.global_alert != "")
            messages.add(restaurant.global_alert!!)
        mStoreMessages.value = messages.toTypedArray()
    }

    fun refreshBagQuantity() {
        // postValue lets this run off the main thread. The count is delivered on the next
        // main-loop pass, not immediately.
        bagQuantity.postValue(dataProviderS.basketCount)
    }

    // Menu

    fun getMenu(onComplete: (Menu) -> Unit) {
        dataProviderS.getMenu({ menu -> onComplete(menu) },
            { it ->
                getMErrorTitle().postValue("Error")
                // Wrapped in Event so an observer that re-attaches does not show the same error
                // twice.
                mErrorResponse.postValue(Event(it))
            })
    }

    // Rewards

    fun checkRewardsApplied(): Boolean {
        // False when there is no basket, no coupons, or rewards are not loaded yet. A coupon
        // counts only if its code equals some reward's credential_identifier.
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

    fun getRewards() {
        // Stays false until the rewards callback finishes grouping.
        mRewardsLoaded.value = false
        dataProviderS.getUserRewards(
            {
                getMRewards().value = it

                val groupedRewards: HashMap<String, MutableList<Reward>> = HashMap()

                getMRewards().value?.forEach { reward ->
                    val key = "" + reward.offer_id + reward.campaign_id
                    if (groupedRewards[key] == null) {
                        groupedRewards[key] = ArrayList()
                    }
                    // Only the current head is compared, so the head is the earliest expiry and
                    // the rest keep arrival order. Expiries of 5, 1, 3 days give [1, 5, 3].
                    // Rewards with no expiry, or arriving after a head with no expiry, go to the
                    // tail. DateTime.parse throws on a string it cannot read.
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

                // HashMap gives no ordering, so the group order here is unspecified.
                getMRewardsGrouped().value = groupedRewards.toList()
                getMRewardsLoaded().value = true
            }
        )
    }

    fun applyReward(rewardcode: String) {
        mWaitingOnReward.value = true
        val popStack = mRewards.value?.size == 1
        dataProviderS.applyRewardCode(
            rewardcode,
            { basket ->
                basket?.let {
                    validateBasketWithCallback(true, false, true) { _ ->
                        getMWaitingOnReward().postValue(false)
                    }
                }
            },
            { it ->
                mWaitingOnReward.postValue(false)
                mErrorResponse.postValue(Event(it))
            })
    }

    fun removeReward(rewardcode: String) {
        mWaitingOnReward.value = true
        val popStack = mRewards.value?.size == 1
        dataProviderS.removeRewardCode(
            rewardcode,
            { basket ->
                basket?.let {
                    validateBasketWithCallback(true, false, true) { _ ->
                        getMWaitingOnReward().postValue(false)
                    }
                }
            })
    }

    // Bag

    fun removeItem(itemId: String) {
        dataProviderS.removeMenuItem(itemId) { basket ->
            refreshBagQuantity()
            // setValue must run on the main thread, so this callback is expected there.
            getMBasket().value = basket
        }
    }

    fun updateItemQuantity(itemId: String, basketItemId: String, quantity: Int, onComplete: (Boolean) -> Unit) {
        dataProviderS.updateBasketItem(
            itemId, basketItemId, quantity, null, "",
            { it ->
                refreshBagQuantity()
                getMBasket().value = it
                mItemUpdated.value = Event("Added")
                onComplete(true)
            }) { it -> mErrorResponse.value = Event(it) }
    }

    fun modifyItem(basketItem: BasketItem) {
        dataProviderS.getMenuItemById(basketItem.productId) { item ->
            item?.let {
                // Both items are posted before the navigation or dialog event, so whichever screen
                // reacts can read them.
                getMModifyBasketItem().postValue(basketItem)
                getMModifyMenuItem().postValue(it)
                if (it.hasModifiers()) {
                    mNavigateToItem.postValue(Event(basketItem.productId))
                } else {
                    mPromptModifyDialog.postValue(Event(basketItem.productId))
                }
            } ?: run {
                // menu not loaded yet: load it, then look the item up again
                getMenu { modifyItem(basketItem) }
            }
        }
    }

    fun getUpsells() {
        dataProviderS.getBasketUpsells({ list ->
            getMUpsells().value = list
        }, { _ ->
            getMUpsells().value = null
        })
    }

    fun getProductImages() {
        mBasket.value?.apply {
            products?.forEachIndexed { index, item ->
                dataProviderS.getMenuItemById(item.productId) { product ->
                    product?.let {
                        // Entries are keyed by basket position, so images stay aligned with
                        // products even though lookups finish in any order. The whole map is
                        // posted after each lookup, so observers see it fill in gradually.
                        getMBasketHeroImagesMap()[index] = it.productCustomizeImage
                        getMBasketHeroImages().postValue(getMBasketHeroImagesMap())
                    } ?: run {
                        // A null entry keeps the slot for a product the menu no longer has.
                        getMBasketHeroImagesMap()[index] = null
                        getMBasketHeroImages().postValue(getMBasketHeroImagesMap())
                    }
                }
            }
        }
    }
}
