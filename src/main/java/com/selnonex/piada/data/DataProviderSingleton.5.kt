package com.selnonex.piada.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.BillingAccountBalance
import com.selnonex.piada.data.models.BillingAccountWrapper
import com.selnonex.piada.data.models.CatalogRewardClaim
import com.selnonex.piada.data.models.RewardCodeRedemption
import com.selnonex.piada.data.models.VolleyResponseObj
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances can only be created from code inside this class.
 */
class DataProviderSingleton private constructor() {
    /* Basket data */
    private var currentBasket: Basket? = null

    fun claimRewardCode(claim_code: String, onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        val token = getSharedPreferenceVal("auth_token")
        // An empty stored token counts as signed out here, as well as a missing one.
        if (token != null && token != "") PiadaApi.claimRewardCode(claim_code, token) { handleClaimRewardCodeResponse(onComplete, onError, it) }
        else onError("You are not signed in.")
    }

    fun getBillingAccounts(onComplete: (List<BillingAccount>?) -> Unit) {
        val token = getSharedPreferenceVal("auth_token")
        // A missing token reports null accounts, the same result as a failed response.
        if (token != null) OloApi.getBillingAccounts(token) { handleBillingAccountsResponse(token, onComplete, it) }
        else onComplete(null)
    }

    fun deleteBillingAccount(id: String, onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        val token = getSharedPreferenceVal("auth_token")
        if (token != null) OloApi.deleteBillingAccount(id, token) { handleDeleteBillingAccountResponse(onComplete, onError, it) }
        else onError("You are not logged in.")
    }

    fun setBillingAccountAsDefault(accountSuffix: String) {
        val token = getSharedPreferenceVal("auth_token")
        if (token != null) {
            // The stored default is chosen by matching the suffix against freshly fetched
            // accounts. If nothing matches or the fetch fails, the previous default stays.
            getBillingAccounts { accounts ->
                accounts?.let {
                    val defaultAccount = it.find { account -> account.accountSuffix == accountSuffix }
                    if (defaultAccount != null) defaultBillingAccount = defaultAccount
                }
            }
        }
    }

    // Basket
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    fun buildBasket(basket: Basket, persisting: Boolean, onComplete: (Basket) -> Unit) {
        // This runs on the IO dispatcher, so onComplete is invoked off the main thread.
        scope.launch {
            val restaurants = restaurantDao.getAll()
            var deliveryMode = getSharedPreferenceVal("basket_handoffmode")

            // If no restaurants are cached, the basket is returned without a resolved location.
            if (restaurants != null) {
                basket?.let {
                    // A basket with no vendor id skips the location lookup and keeps its server
                    // delivery mode.
                    if (it.vendorid != null) {
                        val fullRestaurant = restaurantDao.findById(it.vendorid!!)
                        it.location = fullRestaurant
                        setCurrentLocation(it.location)
                        setCurrentBasket(it)
                        // If a basket is new (not being retrieved from localstorage) we want
                        // to set a default handoff mode.
                        if (!persisting) setInitialBasketHandoff(it) { handedBasket ->
                            onComplete(handedBasket)
                        } else {
                            // For a restored basket, only the stored "curbside_real" mode
                            // overrides the mode from the server. Any other stored value is
                            // ignored.
                            if (deliveryMode == "curbside_real") {
                                it.deliverymode = deliveryMode
                                onComplete(it)
                            } else onComplete(it)
                        }
                    } else onComplete(it)
                }
            } else {
                if (deliveryMode == "curbside_real") {
                    basket?.deliverymode = deliveryMode!!
                    onComplete(basket!!)
                } else onComplete(basket!!)
            }
        }
    }

    fun setInitialBasketHandoff(basket: Basket, onComplete: (Basket) -> Unit) {
        // A default handoff is only chosen for pickup baskets. Drive-thru takes precedence over
        // curbside when a location offers both.
        if (basket.deliverymode == "pickup") {
            val hasDrivethru = basket.location?.driveThruEnabled()
            val hasCurbside = basket.location?.grabAndGoEnabled()
            var initialHandoff: String? = null

            when {
                hasDrivethru == true -> initialHandoff = "drivethru"
                hasCurbside == true -> initialHandoff = "curbside"
            }

            if (initialHandoff != null) {
                // The chosen mode is saved before the server call, so a restored basket starts
                // from it.
                setSharedPreferenceVal("basket_handoffmode", initialHandoff)
                setDeliveryMode(initialHandoff, {handedOffBasket ->
                    onComplete(handedOffBasket)
                }, {_ ->
                })
            } else onComplete(basket)
        } else onComplete(basket)
    }

    /** Remote calls to API */
    // Create a new basket for a specific location.
    // TODO: Add error handling
    fun createBasket(locationId: String, onComplete: (Boolean) -> Unit) {
        val token = getSharedPreferenceVal("auth_token")
        OloApi.createBasket(token, locationId) { handleCreateBasketResponse(this, onComplete, it) }
    }

    //Create Basket from Favorite
    fun createBasketFromFavorite(favoriteId: String, onComplete: (Basket?) -> Unit, onError: (String) -> Unit) {
        val token = getSharedPreferenceVal("auth_token")
        if (token != null && token != "") {
            OloApi.createBasketFromFavorite(token, favoriteId) {
                handleCreateBasketFromFavoriteResponse(this, onError, onComplete, it)
            }
        }
        else onComplete(null)
    }

    // Create Basket from Recent Order
    fun createBasketFromRecent(orderId: String, orderref: String, onComplete: (Basket?) -> Unit, onError: (String) -> Unit) {
        val token = getSharedPreferenceVal("auth_token")
        if (token != null && token != "") OloApi.createBasketFromRecent(token, orderId, orderref) {
            handleCreateBasketFromRecentResponse(this, onError, onComplete, it)
        }
        else onComplete(null)
    }

    /** End Remote calls */

    fun clearBasket() {
        // The handoff mode is cleared only when a basket id was stored. The in-memory basket is
        // dropped either way.
        val basketId = getSharedPreferenceVal("basket_id")
        if (basketId != null) {
            removeSharedPreferenceVal("basket_id")
            removeSharedPreferenceVal("basket_handoffmode")
        }
        currentBasket = null
    }

    companion object {
        /**
         * This lives in the companion, so one default account is shared by every instance.
         */
        var defaultBillingAccount: BillingAccount? = null

        /**
         * A message from the response error is preferred over the generic fallback text.
         */
        fun handleClaimRewardCodeResponse(onComplete: (Boolean) -> Unit, onError: (String) -> Unit, response: VolleyResponseObj?) {
            if (response?.data != null) {
                val gson = Gson()
                val rewardsType = object : TypeToken<RewardCodeRedemption>() {}.type
                val redeemResponse: RewardCodeRedemption = gson.fromJson(response.data, rewardsType)
                // A redemption only counts as successful when the parsed body carries an id.
                if (redeemResponse.id != null) onComplete(true)
                else onError("Reward could not be added.")
            } else if (response?.error?.message != null) onError(response.error.message)
            else onError("Reward could not be added.")
        }

        fun handleClaimCatalogRewardResponse(onComplete: (String?) -> Unit, onError: (String) -> Unit, response: VolleyResponseObj?) {
            if (response?.data != null) {
                val gson = Gson()
                val rewardsType = object : TypeToken<CatalogRewardClaim>() {}.type
                val redeemResponse: CatalogRewardClaim = gson.fromJson(response.data, rewardsType)
                // Success is decided by the code field inside the body, not by the transport
                // result. The body's message goes to whichever callback is chosen.
                if (redeemResponse.code == 200) onComplete(redeemResponse.message)
                else onError(redeemResponse.message)
            } else if (response?.error?.message != null) onError(response.error.message)
            else onError("Reward could not be added.")
        }

        // Billing account callbacks
        fun handleBillingAccountsResponse(token: String, onComplete: (List<BillingAccount>?) -> Unit, response: VolleyResponseObj?) {
            var giftCardBalance: BillingAccountBalance? = null

            if (response?.data != null) {
                val gson = Gson()
                val billingType = object : TypeToken<BillingAccountWrapper>() {}.type
                val giftCardBalanceType = object : TypeToken<BillingAccountBalance>() {}.type
                val billingAccounts: BillingAccountWrapper = gson.fromJson(response.data, billingType)

                // For each card, get balance if it's a gift card
                for (account in billingAccounts.billingaccounts) {
                    // Balances are only requested for gift cards. Each result is written onto the
                    // same account object that is passed to onComplete.
                    if (account.isGiftCard) {
                        OloApi.getGiftCardBalance(account.accountid, token) {
                            if (it.data != null) {
                                giftCardBalance = gson.fromJson(it.data, giftCardBalanceType)
                                giftCardBalance?.let { componentBalance -> account.balance = componentBalance }
                            }
                        }
                    }
                }
                onComplete(billingAccounts.billingaccounts)
            } else {
                onComplete(null) //TODO: Error
            }
        }

        fun handleDeleteBillingAccountResponse(onComplete: (Boolean) -> Unit, onError: (String) -> Unit, response: VolleyResponseObj?) {
            // Any response body counts as a successful delete; the body itself is not parsed.
            if (response?.data != null) onComplete(true)
            else if (response?.error?.message != null) onError(response.error.message)
            else onError("An error occurred.")
        }

        // Basket callbacks
        fun handleCreateBasketResponse(singleton: DataProviderSingleton, onComplete: (Boolean) -> Unit, response: VolleyResponseObj?) {
            // Companion handlers take the instance as a parameter because the companion has no
            // instance of its own.
            if (response?.data != null) {
                val gson = Gson()
                val newbasket: Basket = gson.fromJson(response.data, Basket::class.java)
                // Passing false marks the basket as new, so setInitialBasketHandoff may assign a
                // drive-thru or curbside mode.
                singleton.buildBasket(newbasket, false, { basket ->
                    val basketId = singleton.getSharedPreferenceVal("basket_id")
                    println(basket.id == basketId)
                    onComplete(true)
                })
            }
        }

        fun handleCreateBasketFromFavoriteResponse(singleton: DataProviderSingleton, onError: (String) -> Unit, onComplete: (Basket?) -> Unit, response: VolleyResponseObj?) {
            if (response?.data != null) {
                val gson = Gson()
                val newbasket: Basket = gson.fromJson(response.data, Basket::class.java)
                singleton.buildBasket(newbasket, false, { basket ->
                    onComplete(basket)
                })
            }
            else if (response?.error?.message != null) onError(response.error.message)
            else onError("An error occurred.")
        }

        fun handleCreateBasketFromRecentResponse(singleton: DataProviderSingleton, onError: (String) -> Unit, onComplete: (Basket?) -> Unit, response: VolleyResponseObj?) {
            if (response?.data != null) {
                val gson = Gson()
                val newbasket: Basket = gson.fromJson(response.data, Basket::class.java)
                singleton.buildBasket(newbasket, false, { basket ->
                    onComplete(basket)
                })
            }
            else if (response?.error?.message != null) onError(response.error.message)
            else onError("An error occurred.")
        }
    }    // End companion
}    // End class
