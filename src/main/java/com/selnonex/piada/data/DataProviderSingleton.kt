/*
 * Holds the app's shared session state (signed-in user, chosen restaurant, current basket, device
 * location and push token) and sends screen requests through PiadaApi or OloApi, turning each JSON
 * reply into model objects with Gson before calling the caller's onComplete or onError lambdas.
 * Most requests follow one path: read auth_token from SharedPreferences, start an asynchronous API
 * call, then pass its VolleyResponseObj to a handler that checks data first, then error.message,
 * then falls back to a fixed text. Basket replies mostly go through buildBasket, which attaches
 * the full Restaurant from the local database and stores the basket and its restaurant as current
 * state before the caller hears back. Construction starts three asynchronous jobs at once
 * (restoring the user from the stored token, fetching the push token and loading locations), so
 * none of their results can be assumed ready right after the instance exists.
 */
package com.selnonex.piada.data

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.dao.MenuCategoryDao
import com.selnonex.piada.data.dao.MenuItemDao
import com.selnonex.piada.data.dao.RestaurantDao
import com.selnonex.piada.data.dao.UserRestaurantDao
import com.selnonex.piada.data.models.AppMessage
import com.selnonex.piada.data.models.AvailableTime
import com.selnonex.piada.data.models.AvailableTimeWrapper
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.BillingAccountBalance
import com.selnonex.piada.data.models.BillingAccountWrapper
import com.selnonex.piada.data.models.BillingScheme
import com.selnonex.piada.data.models.BillingSchemeWrapper
import com.selnonex.piada.data.models.Campaign
import com.selnonex.piada.data.models.CatalogRewardClaim
import com.selnonex.piada.data.models.Challenge
import com.selnonex.piada.data.models.ChallengeWrapper
import com.selnonex.piada.data.models.ClaimedReward
import com.selnonex.piada.data.models.ContentImageWrapper
import com.selnonex.piada.data.models.CurbsideVehicle
import com.selnonex.piada.data.models.DeliveryAddress
import com.selnonex.piada.data.models.DeliveryAddressWrapper
import com.selnonex.piada.data.models.Favorite
import com.selnonex.piada.data.models.FavoritesWrapper
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.GiftCardAutoReloadPurchase
import com.selnonex.piada.data.models.GiftCardPurchase
import com.selnonex.piada.data.models.GiftCardWrapper
import com.selnonex.piada.data.models.LoyaltyReward
import com.selnonex.piada.data.models.LoyaltyRewardWrapper
import com.selnonex.piada.data.models.LoyaltyScheme
import com.selnonex.piada.data.models.LoyaltySchemeWrapper
import com.selnonex.piada.data.models.Menu
import com.selnonex.piada.data.models.MenuCategory
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.Notification
import com.selnonex.piada.data.models.NotificationWrapper
import com.selnonex.piada.data.models.Order
import com.selnonex.piada.data.models.OrderConfirmation
import com.selnonex.piada.data.models.OrderDetail
import com.selnonex.piada.data.models.PastaPortalLink
import com.selnonex.piada.data.models.PastaPortalLinkWrapper
import com.selnonex.piada.data.models.ProgramWrapper
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.RecentOrdersWrapper
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.data.models.RewardCodeRedemption
import com.selnonex.piada.data.models.RewardsWrapper
import com.selnonex.piada.data.models.SavedCreditCard
import com.selnonex.piada.data.models.SavedCreditCardWrapper
import com.selnonex.piada.data.models.Subscription
import com.selnonex.piada.data.models.SubscriptionWrapper
import com.selnonex.piada.data.models.UpsellsWrapper
import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.UserProgram
import com.selnonex.piada.data.models.UserRestaurant
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.data.network.ErrorResponse
import com.selnonex.piada.data.network.VolleyHandleRequest
import com.selnonex.piada.helpers.SingletonHolder
import java.lang.reflect.Type
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.format.DateTimeFormat

/**
 * The constructor is internal, so instances come through the companion's SingletonHolder with
 * DataProviderSingletonFactory. applicationContext is a plain constructor parameter, not a
 * property, so it is used only during init to open the database and the preferences file and is
 * not kept.
 */
class DataProviderSingleton internal constructor(applicationContext: Context) {

    /**
     * The companion holds response handlers that need no instance of their own; those that touch
     * session state take the singleton as an explicit parameter. Anything declared here, such as
     * defaultBillingAccount, is process-wide rather than per instance.
     */
    companion object :
        SingletonHolder<DataProviderSingleton, Context>(DataProviderSingletonFactory) {

        /**
         * A null obj and a null body both end in the same fixed message; no server error text is
         * passed on from this handler.
         */
        private fun handleLocationsCallback(singleton: DataProviderSingleton, onComplete: (List<Restaurant>) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj?) {
            if (obj?.data != null) {
                val gson = Gson()
                // The anonymous TypeToken subclass keeps the List<Restaurant> element type at
                // runtime; parsing into a bare List would leave Gson building generic maps instead
                // of Restaurant objects.
                val listType = object : TypeToken<List<Restaurant>>() {}.type
                val restaurants: List<Restaurant> = gson.fromJson(obj.data, listType)
                // Launched on the IO scope and not awaited, so onComplete below can run before
                // getLocationsHandleCallback has finished with the list.
                singleton.scope.launch {
                    singleton.getLocationsHandleCallback(restaurants)
                }
                // The caller receives the same list instance that was handed to the coroutine
                // above.
                onComplete(restaurants)
            } else {
                onError("Could not find locations.")
            }
        }

        /**
         * Three outcomes in order: a body is parsed as AvailableTimeWrapper and its times list
         * goes to onComplete; otherwise the server's error message goes to onError; otherwise a
         * generic text does.
         */
        fun getAvailableTimesHandleCallback(onComplete: (List<AvailableTime>) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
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


        /**
         * Parses the reply into a User and hands it to successCompletion; this handler does not
         * store it in currentUser, so the cached user keeps its old fields unless the caller
         * replaces them.
         */
        internal fun updateUserHandleCallback(successCompletion : ((User) -> Unit), failCompletion : ((String) -> Unit), result: VolleyResponseObj) {
            result.data?.let {
                val user = (Gson()).fromJson<User>(it, User::class.java)
                successCompletion(user)
            } ?: run {
                if (result.error?.message != null) {
                    failCompletion(result.error!!.message!!)
                } else {
                    failCompletion("An error occurred.")
                }
            }
        }

        /**
         * Set only by setBillingAccountAsDefault when a fetched account's cardsuffix matches.
         * Because it lives in the companion it is shared by the whole process, and logOut does not
         * touch it.
         */
        var defaultBillingAccount: BillingAccount? = null

        /**
         * Success needs both a body and a non-null id in the parsed RewardCodeRedemption; a body
         * without an id is reported with the same message used when there is neither a body nor a
         * server message.
         */
        fun claimRewardCodeHandleCallback(onComplete: (Boolean) -> Unit, onError: (String) -> Unit, response: VolleyResponseObj?) {
            if (response?.data != null) {
                val gson = Gson()
                val rewardsType = object : TypeToken<RewardCodeRedemption>() {}.type
                val redeemResponse: RewardCodeRedemption = gson.fromJson(response.data, rewardsType)
                if (redeemResponse.id != null) onComplete(true)
                else onError("Reward could not be added.")
            } else if (response?.error?.message != null) onError(response.error.message)
            else onError("Reward could not be added.")
        }

        /**
         * The outcome comes from the code field inside the body, not from the transport: only code
         * 200 counts as success, so a body carrying code 400 sends its message to onError even
         * though data was present.
         */
        fun claimCatalogRewardHandleCallback(onComplete: (String?) -> Unit, onError: (String) -> Unit, response: VolleyResponseObj?) {
            if (response?.data != null) {
                val gson = Gson()
                val rewardsType = object : TypeToken<CatalogRewardClaim>() {}.type
                val redeemResponse: CatalogRewardClaim = gson.fromJson(response.data, rewardsType)
                if (redeemResponse.code == 200) onComplete(redeemResponse.message)
                else onError(redeemResponse.message)
            } else if (response?.error?.message != null) onError(response.error.message)
            else onError("Reward could not be added.")
        }

        // Billing account callbacks
        fun getBillingAccountsHandleCallback(token: String, onComplete: (List<BillingAccount>?) -> Unit, response: VolleyResponseObj?) {
            // Each balance reply writes here and then immediately copies the value onto its own
            // account, so after the loop this holds whichever reply arrived last; nothing reads it
            // afterwards.
            var giftCardBalance: BillingAccountBalance? = null

            if (response?.data != null) {
                val gson = Gson()
                val billingType = object : TypeToken<BillingAccountWrapper>() {}.type
                val giftCardBalanceType = object : TypeToken<BillingAccountBalance>() {}.type
                val billingAccounts: BillingAccountWrapper = gson.fromJson(response.data, billingType)

                // For each card, get balance if it's a gift card
                for (account in billingAccounts.billingaccounts) {
                    // Only gift-card accounts get a follow-up balance request, sent with the same
                    // token the list was fetched with; other accounts keep whatever balance the
                    // list reply carried.
                    if (account.isGiftCard()) {
                        // The lambda captures this iteration's account, so each balance lands on
                        // the right account object even if the replies come back in a different
                        // order.
                        OloApi.getGiftCardBalance(account.accountid, token) {
                            if (it.data != null) {
                                giftCardBalance = gson.fromJson(it.data, giftCardBalanceType)
                                giftCardBalance?.let { componentBalance -> account.balance = componentBalance }
                            }
                        }
                    }
                }
                // onComplete receives the same account objects the balance lambdas write into, so
                // any balance parsed after this call appears on those objects in place.
                onComplete(billingAccounts.billingaccounts)
            } else {
                // Any failure, including a null response or a server error, is reported only as a
                // null list.
                onComplete(null) //TODO: Error
            }
        }

        /**
         * Any non-null body counts as a successful delete; its content is not inspected.
         */
        fun deleteBillingAccountHandleCallback(onComplete: (Boolean) -> Unit, onError: (String) -> Unit, response: VolleyResponseObj?) {
            if (response?.data != null) onComplete(true)
            else if (response?.error?.message != null) onError(response.error.message)
            else onError("An error occurred.")
        }

        // Basket callbacks
        fun handleCreateBasketResponse(singleton: DataProviderSingleton, onComplete: (Boolean) -> Unit, response: VolleyResponseObj?) {
            // The new basket goes to buildBasket with persisting false, so when it has a vendorid
            // it can receive a default handoff mode from setInitialBasketHandoff before
            // CreateBasketHandleCallback gets it.
            if (response?.data != null) {
                val gson = Gson()
                val newbasket: Basket = gson.fromJson(response.data, Basket::class.java)
                singleton.buildBasket(newbasket, false, CreateBasketHandleCallback(singleton, onComplete))
            }
        }

        /**
         * onError comes before onComplete in this signature, the reverse of most handlers here, so
         * argument order matters at call sites. The parsed basket goes through buildBasket with
         * persisting false, like a freshly created basket.
         */
        fun handleCreateBasketFromFavoriteResponse(singleton: DataProviderSingleton, onError: (String) -> Unit, onComplete: (Basket?) -> Unit, response: VolleyResponseObj?) {
            if (response?.data != null) {
                val gson = Gson()
                val newbasket: Basket = gson.fromJson(response.data, Basket::class.java)
                singleton.buildBasket(newbasket, false, CreateBasketFromFavoriteHandleCallback(singleton, onComplete))
            }
            else if (response?.error?.message != null) onError(response.error.message)
            else onError("An error occurred.")
        }

        /**
         * Same flow as the favorite variant: parse, build with persisting false so a default
         * handoff can be chosen, and pass the result to CreateBasketFromRecentHandleCallback;
         * failures go to onError with the server text or a generic one.
         */
        fun handleCreateBasketFromRecentResponse(singleton: DataProviderSingleton, onError: (String) -> Unit, onComplete: (Basket?) -> Unit, response: VolleyResponseObj?) {
            if (response?.data != null) {
                val gson = Gson()
                val newbasket: Basket = gson.fromJson(response.data, Basket::class.java)
                singleton.buildBasket(newbasket, false, CreateBasketFromRecentHandleCallback(singleton, onComplete))
            }
            else if (response?.error?.message != null) onError(response.error.message)
            else onError("An error occurred.")
        }

        /**
         * The reply to marking a notification read is parsed as a NotificationWrapper, and its
         * messages list, not a single notification, is what onComplete receives; any failure gives
         * null.
         */
        internal fun setNotificationReadHandleCallback(onComplete: (List<Notification>?) -> Unit, obj: VolleyResponseObj?) {
            if (obj?.data != null) {
                val notificationWrapper: NotificationWrapper = Gson().fromJson<NotificationWrapper>(obj.data, object : TypeToken<NotificationWrapper>() { }.type)
                onComplete(notificationWrapper.messages)
            } else {
                onComplete(null)
            }
        }

        /**
         * Reports true for any body and null, not false, on failure, so callers have to treat null
         * as the failure case.
         */
        internal fun deleteNotificationHandleCallback(onComplete: (Boolean?) -> Unit, obj: VolleyResponseObj?) {
            if (obj?.data != null) {
                onComplete(true)
            } else {
                onComplete(null)
            }
        }

        /**
         * Unwraps the gift_cards list from GiftCardWrapper. When there is neither a body nor a
         * server message, the fixed text is used, so onError covers both a failed request and a
         * reply with no usable content.
         */
        internal fun getUserGiftCardsHandleCallback(onComplete: (List<GiftCard>?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val mGiftCards: GiftCardWrapper = Gson().fromJson<GiftCardWrapper>(obj.data, object : TypeToken<GiftCardWrapper>() { }.type)
                onComplete(mGiftCards.gift_cards)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("No gift cards found.")
            }
        }

        /**
         * The body is parsed as the single GiftCard that was added, not as a list.
         */
        internal fun addGiftCardHandleCallback(onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val mGiftCard: GiftCard = Gson().fromJson<GiftCard>(obj.data, object : TypeToken<GiftCard>() { }.type)
                onComplete(mGiftCard)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        /**
         * Any body means success; onComplete is typed Boolean? but this handler only ever calls it
         * with true.
         */
        internal fun deleteGiftCardHandleCallback(onComplete: (Boolean?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                onComplete(true)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        /**
         * Headers travel as a JSON string in obj.headers and are parsed into a map before the card
         * is delivered, so onHeaders runs ahead of onComplete when both are present; without
         * headers only onComplete fires.
         */
        internal fun purchaseGiftCardHandleCallback(onHeaders: (HashMap<Any, Any>?) -> Unit, onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val mGiftCard: GiftCard = Gson().fromJson<GiftCard>(obj.data, object : TypeToken<GiftCard>() { }.type)
                obj.headers?.let {
                    // Keys and values are untyped in this map; Gson turns any JSON number among
                    // the values into a Double.
                    val headers: HashMap<Any, Any> =  Gson().fromJson<HashMap<Any, Any>>(obj.headers, object : TypeToken<HashMap<Any, Any>>() { }.type)
                    onHeaders(headers)
                }
                onComplete(mGiftCard)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        /**
         * The body is parsed as the whole updated GiftCard and handed back; nothing is stored on
         * the singleton, so the caller owns the refreshed copy.
         */
        internal fun updateGiftCardAutoReloadHandleCallback(onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val updatedGiftCard: GiftCard = Gson().fromJson<GiftCard>(obj.data, object : TypeToken<GiftCard>() { }.type)
                onComplete(updatedGiftCard)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        /**
         * Cancelling auto-reload returns the card in its new state, parsed the same way as the
         * update handler above.
         */
        internal fun cancelGiftCardAutoReloadHandleCallback(onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val updatedGiftCard: GiftCard = Gson().fromJson<GiftCard>(obj.data, object : TypeToken<GiftCard>() { }.type)
                onComplete(updatedGiftCard)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        /**
         * Parsed exactly like the two auto-reload handlers: the full GiftCard goes to onComplete,
         * and failures use the server message or the card-not-found text.
         */
        internal fun addValueToGiftCardHandleCallback(onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val reloadedGiftCard: GiftCard = Gson().fromJson<GiftCard>(obj.data, object : TypeToken<GiftCard>() { }.type)
                onComplete(reloadedGiftCard)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        /**
         * Unwraps saved_credit_cards from SavedCreditCardWrapper; the error order is the usual one
         * of server message first, then the fixed text.
         */
        internal fun getUserSavedCreditCardsHandleCallback(onComplete: (List<SavedCreditCard>?) -> Unit, onError: (error: String) -> Unit, obj: VolleyResponseObj) {
            if(obj?.data != null) {
                val mSavedCreditCardWrapper: SavedCreditCardWrapper = Gson().fromJson<SavedCreditCardWrapper>(obj.data, object : TypeToken<SavedCreditCardWrapper>() { }.type)
                onComplete(mSavedCreditCardWrapper.saved_credit_cards)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("No saved credit cards found.")
            }
        }

        internal fun setBillingAccountAsDefaultHandleCallback(obj: VolleyResponseObj?) {}

        /**
         * Only a present body leads to a callback; this handler has no failure path, so a failed
         * request produces no call at all.
         */
        internal fun getGlobalAppMessageHandleCallback(onComplete: (AppMessage) -> Unit, obj: VolleyResponseObj?) {
            if(obj?.data != null) {
                val mAppMessage: AppMessage = Gson().fromJson<AppMessage>(obj.data, object : TypeToken<AppMessage>() { }.type)
                onComplete(mAppMessage)
            }
        }

        /**
         * Every failure, including a server error that carries its own message, is reported with
         * the same short text.
         */
        internal fun getFeatureImageHandleCallback(onComplete: (image: ContentImageWrapper) -> Unit, onError: (error: String) -> Unit, obj: VolleyResponseObj?) {
            if (obj?.data != null) {
                val mFeatureImage: ContentImageWrapper = Gson().fromJson<ContentImageWrapper>(obj.data, object : TypeToken<ContentImageWrapper>() { }.type)
                onComplete(mFeatureImage)
            } else {
                onError("Error")
            }
        }

        /**
         * The reply is the whole updated User, not only the settings map; like
         * updateUserHandleCallback, this handler leaves currentUser unchanged.
         */
        internal fun updateUserSettingsHandleCallback(onComplete: (User) -> Unit, onError: (String) -> Unit, result: VolleyResponseObj) {
            result.data?.let {
                val user =
                    (Gson()).fromJson<User>(it, User::class.java)
                onComplete(user)
            } ?: run {
                if (result.error?.message != null) {
                    onError(result.error!!.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }

        /**
         * Success is decided only by the body being present; its content is ignored.
         */
        internal fun resendEmailConfirmationHandleCallback(onComplete: (Boolean) -> Unit, onError: (String) -> Unit, result: VolleyResponseObj) {
            result.data?.let {
                onComplete(true)
            } ?: run {
                if (result.error?.message != null) {
                    onError(result.error!!.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }

        /**
         * As with the email confirmation handler, any body means the arrival was recorded and its
         * content is not read.
         */
        internal fun setGuestArrivedHandleCallback(onComplete: (Boolean) -> Unit, onError: (String) -> Unit, result: VolleyResponseObj) {
            result.data?.let {
                onComplete(true)
            } ?: run {
                if (result.error?.message != null) {
                    onError(result.error!!.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }

        /**
         * Gson returns null for an empty body, so onComplete can receive null even on the data
         * branch.
         */
        internal fun getOrderByIdHandleCallback(onComplete: (OrderDetail?) -> Unit, onError: (String) -> Unit, result: VolleyResponseObj) {
            result.data?.let {
                onComplete((Gson()).fromJson<OrderDetail?>(it, OrderDetail::class.java))
            } ?: run {
                if (result.error?.message != null) {
                    onError(result.error!!.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }

        /**
         * Status replies reuse the RecentOrder model; every failure collapses to null with no
         * message.
         */
        internal fun getOrderStatusByIdHandleCallback(onComplete: (RecentOrder?) -> Unit, result: VolleyResponseObj) {
            result.data?.let {
                onComplete((Gson()).fromJson<RecentOrder?>(it, RecentOrder::class.java))
            } ?: run {
                onComplete(null)
            }
        }

        /**
         * Unwraps orders from RecentOrdersWrapper; a failed request gives null rather than an
         * empty list.
         */
        internal fun getUserRecentOrdersHandleCallback(onComplete: (List<RecentOrder>?) -> Unit, result: VolleyResponseObj) {
            result.data?.let {
                val resposne: RecentOrdersWrapper = (Gson()).fromJson(
                        it,
                        object : TypeToken<RecentOrdersWrapper>() {}.type
                )
                onComplete(resposne.orders)
            } ?: run {
                onComplete(null)
            }
        }

        /**
         * The reply is parsed as the user's full favorites list in FavoritesWrapper, and that
         * list, not the single new favorite, is what onComplete receives.
         */
        internal fun createUserFavoriteHandleCallback(onComplete: (List<Favorite>?) -> Unit, onError: (String) -> Unit, result: VolleyResponseObj) {
            result.data?.let {
                val resposne: FavoritesWrapper = (Gson()).fromJson(it, object : TypeToken<FavoritesWrapper>() {}.type)
                onComplete(resposne.faves)
            } ?: run {
                if (result.error?.message != null) {
                    onError(result.error!!.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }

        /**
         * Same wrapper as the create and delete handlers; any failure gives null with no message.
         */
        internal fun getUserFavoritesHandleCallback(onComplete: (List<Favorite>?) -> Unit, result: VolleyResponseObj) {
            result.data?.let {
                val resposne: FavoritesWrapper = (Gson()).fromJson(it, object : TypeToken<FavoritesWrapper>() {}.type)
                onComplete(resposne.faves)
            } ?: run {
                onComplete(null)
            }
        }

        /**
         * The delete reply is parsed like the list reply, so callers get the favorites list from
         * that reply; a failure gives null.
         */
        internal fun deleteUserFavoriteHandleCallback(onComplete: (List<Favorite>?) -> Unit, result: VolleyResponseObj) {
            result.data?.let {
                val resposne: FavoritesWrapper = (Gson()).fromJson(it, object : TypeToken<FavoritesWrapper>() {}.type)
                onComplete(resposne.faves)
            } ?: run {
                onComplete(null)
            }
        }

        /**
         * Unwraps deliveryaddresses from DeliveryAddressWrapper; both a null response and a
         * missing body give null.
         */
        internal fun getDeliveryAddressesHandleCallback(onComplete: (List<DeliveryAddress>?) -> Unit, response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                val gson = Gson()
                val deliveryAddressWrapperType: Type = object : TypeToken<DeliveryAddressWrapper>() {}.type
                val deliveryAddressWrapper: DeliveryAddressWrapper = gson.fromJson(response.data, deliveryAddressWrapperType)
                onComplete(deliveryAddressWrapper.deliveryaddresses)
            } else {
                onComplete(null)
            }
        }

        /**
         * true for any body and null on failure, matching the notification delete handler.
         */
        internal fun deleteDeliveryAddressHandleCallback(onComplete: (Boolean?) -> Unit, response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                onComplete(true)
            } else {
                onComplete(null)
            }
        }

        /**
         * This handler never passes null: a missing body and a body without a rewards array both
         * give an empty list, so to callers a failure looks the same as having no rewards.
         */
        internal fun getUserRewardsHandleCallback(onComplete: (List<Reward>?) -> Unit, response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                val gson = Gson()
                val rewardsProgramsType: Type = object : TypeToken<RewardsWrapper>() {}.type
                val rewardsWrapper: RewardsWrapper = gson.fromJson(response.data, rewardsProgramsType)
                if (rewardsWrapper.rewards != null) {
                    onComplete(rewardsWrapper.rewards!!)
                } else {
                    onComplete(emptyList())
                }
            } else {
                onComplete(emptyList())
            }
        }

        /**
         * Unwraps challenges from ChallengeWrapper; failures give null.
         */
        internal fun getUserChallengesHandleCallback(onComplete: (List<Challenge>?) -> Unit, response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                val gson = Gson()
                val challengeType: Type = object : TypeToken<ChallengeWrapper>() {}.type
                val challengeWrapper: ChallengeWrapper = gson.fromJson(response.data, challengeType)
                onComplete(challengeWrapper.challenges)
            } else {
                onComplete(null)
            }
        }

        /**
         * Unwraps programs from ProgramWrapper; failures give null.
         */
        internal fun getUserProgramsHandleCallback(onComplete: (List<UserProgram>?) -> Unit, response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                val gson = Gson()
                val programsType: Type = object : TypeToken<ProgramWrapper>() {}.type
                val programWrapper: ProgramWrapper = gson.fromJson(response.data, programsType)
                onComplete(programWrapper.programs)
            } else {
                onComplete(null)
            }
        }

        /**
         * Both getUserSubscriptions endpoints share this handler, so the wrapper shape is the same
         * for all and live subscriptions.
         */
        internal fun getUserSubscriptionsHandleCallback(onComplete: (List<Subscription>?) -> Unit, response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                val gson = Gson()
                val subscriptionWrapperType: Type = object : TypeToken<SubscriptionWrapper>() {}.type
                val subscriptionWrapper: SubscriptionWrapper = gson.fromJson(response.data, subscriptionWrapperType)
                onComplete(subscriptionWrapper.subscriptions)
            } else {
                onComplete(null)
            }
        }

        /**
         * The body is parsed as RecentOrder, the same model getOrderStatusById uses; failures use
         * the server message or a cancel-specific text.
         */
        internal fun cancelOrderByIdHandleCallback(onComplete: (RecentOrder?) -> Unit, onError: (String) -> Unit, response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                onComplete(Gson().fromJson(response.data, RecentOrder::class.java))
            } else if (response?.error?.message != null) {
                onError(response?.error?.message!!)
            } else {
                onError("The order could not be cancelled.")
            }
        }

        internal fun getPastaPortalLinksHandleCallback(onComplete: (List<PastaPortalLink>?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj?) {
            if (obj != null && obj.data != null) {
                val gson = Gson()
                val linkWrapperType =
                    object : TypeToken<PastaPortalLinkWrapper>() {}.type
                // Gson deserializes by the Type passed, so the object is built as a
                // PastaPortalLinkWrapper and the cast only restates that type.
                val wrapper = gson.fromJson<Any>(obj.data, linkWrapperType) as PastaPortalLinkWrapper
                onComplete(wrapper.links)
            } else if (obj != null && obj.error != null && obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("No links found")
            }
        }

        /**
         * Parsed the same way as the links handler, but every failure collapses to null with no
         * message.
         */
        internal fun getPastaPortalNotificationsHandleCallback(onComplete: (List<Notification>?) -> Unit, obj: VolleyResponseObj?) {
            if (obj != null && obj.data != null) {
                val gson = Gson()
                val notificationWrapperType =
                    object : TypeToken<NotificationWrapper>() {}.type
                val wrapper = gson.fromJson<Any>(obj.data, notificationWrapperType) as NotificationWrapper
                onComplete(wrapper.messages)
            } else {
                onComplete(null)
            }
        }

        /**
         * On success the saved handoff mode is checked: when it was curbside_real, the
         * confirmation's deliverymode is set to curbside_real, since setCurbsidePickup told the
         * server only pickup. The order then ends the local basket before the caller is told.
         */
        internal fun submitSplitOrderHandleCallback(mode: String?, singleton: DataProviderSingleton, onComplete: (OrderConfirmation?) -> Unit, onError: (String?) -> Unit, response: VolleyResponseObj?) {
            if (response != null && response.data != null){
                val fromJson = Gson().fromJson(
                    response.data,
                    OrderConfirmation::class.java
                    )

                if(mode !== null && mode == "curbside_real"){
                    fromJson.deliverymode = "curbside_real"
                }
                // Runs before onComplete, so the callback already sees no currentBasket and no
                // stored basket_id or handoff mode.
                singleton.clearBasket()
                onComplete(fromJson)
            } else
            if (response!!.error != null && response!!.error!!.message != null){
                onError(response.error!!.message!!)
            }
            else {
                onError("An error occurred.")
            }
        }

        /**
         * Unwraps billingschemes from BillingSchemeWrapper; any failure gives null.
         */
        internal fun getBillingSchemesForBasketHandleCallback(onComplete: (schemes: List<BillingScheme>?) -> Unit, response: VolleyResponseObj?) {
            if(response != null && response.data != null){
                val wrapper = Gson().fromJson<BillingSchemeWrapper>(
                    response.data,
                    object : TypeToken<BillingSchemeWrapper>() {}.type
                )

                onComplete(wrapper.billingschemes)
            } else {
                onComplete(null)
            }
        }

        internal fun getBasketUpsellsHandleCallback(onComplete: (List<MenuItem>) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj?) {
            if (obj != null && obj.data != null) {
                val upsellsWrapper =
                    Gson().fromJson<UpsellsWrapper>(
                        obj.data,
                        object : TypeToken<UpsellsWrapper>() {}.type
                    )

                // Generic types are erased at runtime, so this cast does not check the elements; a
                // wrong element type would only show up when an element is used.
                onComplete(upsellsWrapper.upsells as List<MenuItem>)
            } else if (obj!!.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("An error occurred.")
            }
        }

        /**
         * The success value is the raw body text, not a parsed model, so onReturn receives
         * whatever the server wrote.
         */
        internal fun forgotPasswordHandleCallback(
            onReturn: (String) -> Unit,
            onError: (String) -> Unit,
            response: VolleyResponseObj
        ) {
            if (response?.data == null) {
                if (response.error?.message != null) {
                    val error = response.error.message
                    onError(error)
                } else {
                    onError("An error occurred.")
                }
            } else {
                // toString on the body only turns it into the String that onReturn expects.
                onReturn(response.data.toString())
            }
        }

        /**
         * Gift card purchase answers through three callbacks (body, error, headers). Each call keeps
         * its piece in the refs; onComplete gets body and headers together once a non-empty body
         * and the headers have both arrived with no error, and gets the error as soon as one is
         * seen.
         */
        internal fun handlePurchaseGiftCardCallback(
            responseRef: Ref.ObjectRef<String>,
            errorRef: Ref.ObjectRef<ErrorResponse>,
            headersRef: Ref.ObjectRef<String>,
            onComplete: (VolleyResponseObj) -> Unit,
            responseBody: String?,
            error: ErrorResponse?,
            headers: String?
        ) {
            // Each of the three pieces only ever sets its ref and never clears it, so values
            // gathered on earlier calls stay for later ones.
            if (responseBody != null) {
                responseRef.element = responseBody
            }
            if (error != null) {
                errorRef.element = error
            }
            if (headers != null) {
                headersRef.element = headers
            }
            val body: String? = responseRef.element
            // The empty-string check keeps an empty body from counting as arrived; the body and
            // the headers must both be present and no error stored.
            if (body != null && body != "" && headersRef.element != null && errorRef.element == null) {
                onComplete(VolleyResponseObj(body, null, headersRef.element))
            }
            // Checked after the success test on every call, so once an error has been stored each
            // later call reports it again.
            if (errorRef.element != null) {
                onComplete(VolleyResponseObj(null, errorRef.element))
            }
        }
    }

    /**
     * Database work and the post-parse jobs run here on IO threads; callbacks called from inside
     * these launches therefore run off the main thread, and a caller that updates views has to
     * switch threads itself.
     */
    var scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Assigned first in init, before the DAO properties below are read from it, so the DAO setup
     * depends on that order.
     */
    lateinit var db : AppDatabase
    /**
     * The four DAOs are taken once from db in init; here they are used only inside scope.launch
     * blocks or the suspend function saveMenuItems.
     */
    val restaurantDao: RestaurantDao
    val userRestaurantDao: UserRestaurantDao
    val menuCategoryDao: MenuCategoryDao
    val menuItemDao: MenuItemDao
    /**
     * Set only through setLatLong and read only through getCurrentLatLong.
     */
    internal var currentLatLong: Location? = null
    /**
     * The selected restaurant; besides its setters, buildBasket replaces it with the restaurant
     * found for a basket's vendorid, so loading a basket also changes the selected restaurant.
     */
    internal var currentLocation: Restaurant? = null
    /**
     * The in-memory basket whose id the basket requests send. buildBasket, updateBasketItem,
     * removeMenuItem and setCurbsidePickup replace it; clearBasket, and persistBasket when the
     * stored basket cannot be fetched, set it to null.
     */
    internal var currentBasket: Basket? = null
    /**
     * Set by login, sign-up, getFullUser and the token check at start-up; cleared by logOut, by a
     * 498 reply to getFullUser, and when start-up validation fails.
     */
    internal var currentUser: User? = null
    /**
     * The Firebase Cloud Messaging token, null until getDeviceToken's task succeeds;
     * registerDeviceToken does not post anything while it is null.
     */
    var currentDeviceToken: String? = null

    fun getCurrentUser(): User? = currentUser

    fun getCurrentLocation(): Restaurant? = currentLocation

    fun setCurrentLocation(location: Restaurant?) {
        currentLocation = location
    }

    fun getCurrentLatLong(): Location? = currentLatLong

    fun getCurrentBasket(): Basket? {
        return currentBasket
    }

    fun setCurrentBasket(basket: Basket?) {
        currentBasket = basket
    }

    /**
     * Name of the private preferences file that holds the auth token, basket id, handoff mode,
     * curbside vehicle and the prompt flags read below.
     */
    val fullPref = "com.selnonex.piada"
    /**
     * Opened in init before any method here reads a preference; the token and basket methods all
     * depend on it.
     */
    var sharedPrefs: SharedPreferences

    /**
     * Order matters: db and the DAOs must exist before any launch reads them, and sharedPrefs
     * before persistUserFromAuth, getDeviceToken's follow-up and getLocations, which all read
     * stored values.
     */
    init {
        db = AppDatabase.getDatabase(applicationContext, scope)
        restaurantDao = db.restaurantDao()
        userRestaurantDao = db.userRestaurantDao()
        menuCategoryDao = db.menuCategoryDao()
        menuItemDao = db.menuItemDao()
        sharedPrefs = applicationContext.getSharedPreferences(fullPref, Context.MODE_PRIVATE)
        // Validates the stored token and keeps the merged user; a null result leaves currentUser
        // as it is, while a failed validation clears it.
        persistUserFromAuth({
            if (it != null) {
                currentUser = it
            }
        }, {
            currentUser = null
        })
        // Starts the push-token fetch; when it completes, setDeviceToken registers the token only
        // if a logged-in user has opted in.
        getDeviceToken()
        // If the first locations fetch fails, it is tried once more; that second attempt's failure
        // goes to IgnoreStringCallback.
        getLocations(RestaurantListCallback(this), {
            getLocations(RestaurantListCallback(this), IgnoreStringCallback)
        })
    }

    /**
     * getString returns the given default for a missing key, so an unset preference reads as empty
     * rather than null; callers here therefore test both null and empty before trusting a value.
     */
    fun getSharedPreferenceVal(pref: String): String? {
        val res = sharedPrefs.getString(pref, "")
        return res
    }

    fun checkNotif() {
        this.getSharedPreferenceVal("last_notification")
    }

    /**
     * commit writes synchronously and blocks the calling thread until the file is saved, unlike
     * apply.
     */
    fun removeSharedPreferenceVal(pref: String) {
        sharedPrefs.edit().remove(pref).commit()
    }

    /**
     * Every setter here goes through this same blocking commit.
     */
    fun setSharedPreferenceVal(pref: String, prefValue: String) {
        sharedPrefs.edit().putString(pref, prefValue).commit()
    }

    fun setLatLong(location: Location) {
        currentLatLong = location
    }

    /**
     * Sends the stored auth token, which may be empty, with the locations query; parsing and the
     * cache job are left to handleLocationsCallback.
     */
    fun getLocations(onComplete: (List<Restaurant>) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")
        PiadaApi.queryLocations(authToken, { obj ->
            handleLocationsCallback(this, onComplete, onError, obj)
        })
    }

    /**
     * Looks in the local restaurant table by store id first and only goes to the network on a
     * miss; a local hit calls onComplete from the IO coroutine.
     */
    fun getLocationByStoreId(sid: String, onComplete: (Restaurant) -> Unit, onError: (String) -> Unit) {
        scope.launch {
            val locationDb = restaurantDao.findByStoreId(sid)
            if (locationDb != null) {
                onComplete(locationDb)
            } else {
                // The network fallback matches the store id against extref, the same field getMenu
                // sends, so a store id missing locally but present as some restaurant's extref in
                // the fresh list is still found.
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
     * Same two-step lookup as getLocationByStoreId, matched on the restaurant id instead of
     * extref.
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
     * Both a selected restaurant and a basket must exist, though only the basket id and start time
     * are sent.
     */
    fun getAvailableTimes(startTime: String?, onComplete: (List<AvailableTime>) -> Unit, onError: (String) -> Unit) {
        val locationId = currentLocation?.id
        val basketId = currentBasket?.id
        if (locationId != null && basketId != null) {
            PiadaApi.getAvailableTimes(basketId, startTime, { obj ->
                getAvailableTimesHandleCallback(onComplete, onError, obj)
            })
        } else {
            onError("An error occurred.")
        }
    }

    /**
     * onComplete always receives true once the delete has run, on an IO thread.
     */
    fun deleteLocations(onComplete: (Boolean) -> Unit) {
        scope.launch {
            restaurantDao.deleteAll()
            onComplete(true)
        }
    }

    /**
     * With newBasket true the stored basket is dropped, so the next addMenuItem creates a fresh
     * basket at this restaurant; onComplete fires at once with true.
     */
    fun setRestaurant(restaurant: Restaurant, newBasket: Boolean, onComplete: (Boolean) -> Unit) {
        currentLocation = restaurant
        if (newBasket) {
            clearBasket()
        }
        onComplete(true)
    }

    /**
     * The menu is keyed by the selected restaurant's extref; with no restaurant chosen no request
     * is sent.
     */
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


    /**
     * Logs the raw body, parses a Menu, and removes categories flagged hiddenFromApp before
     * anything else sees it, so both getMenuHandleCallback and onReturn receive only the visible
     * categories.
     */
    private fun handleMenuCallback(
        singleton: DataProviderSingleton,
        onReturn: (Menu) -> Unit,
        onError: (String) -> Unit,
        response: VolleyResponseObj
    ) {
        if (response?.data == null) {
            if (response.error?.message != null) {
                val error = response.error.message
                onError(error)
            } else {
                onError("An error occurred.")
            }
        } else {
            Log.d(">>DSP", response.data)
            val menuType = object : TypeToken<Menu>() {}.type
            val gson = Gson()
            val menu: Menu = gson.fromJson(response.data, menuType)

            // Set the categories to only not hidden from app
            menu.categories =
                menu.categories.filter { !it.hiddenFromApp() }
            // Handed off on IO without waiting, so onReturn can run before or alongside
            // getMenuHandleCallback.
            singleton.scope.launch {
                singleton.getMenuHandleCallback(menu)
            }
            onReturn(menu)
        }
    }

    /**
     * The item table is wiped first, then categories are inserted, then each category's products
     * in category order. Example: three categories with 4, 0 and 2 products give one category
     * insert and three item inserts holding 6 items. Categories are not deleted first, so how
     * insertAll treats existing rows decides what older categories remain.
     */
    suspend fun saveMenuItems(menu: Menu) {
        // Save menu item data to local database
        menuItemDao.deleteAll()
        // toMutableList copies the category list into the mutable form the DAO call takes.
        menuCategoryDao.insertAll(menu.categories.toMutableList())
        menu.categories.forEach { category ->
            val productList = category.products.toMutableList()
            menuItemDao.insertAll(productList)
        }
    }

    /**
     * Reads only the local table, so an id not saved by saveMenuItems gives null; there is no
     * network fallback, and onComplete runs on an IO thread.
     */
    fun getMenuCategoryById(
        id: String,
        onComplete: (MenuCategory?) -> Unit
    ) {
        scope.launch {
            val menuCategory = this@DataProviderSingleton.menuCategoryDao.findById(id)
            onComplete(menuCategory)
        }
    }

    /**
     * Same local-only lookup as getMenuCategoryById, for a single menu item.
     */
    fun getMenuItemById(
        id: String,
        onComplete: (MenuItem?) -> Unit
    ) {
        scope.launch {
            val menuItem = this@DataProviderSingleton.menuItemDao.findById(id)
            onComplete(menuItem)
        }
    }

    /**
     * Any non-empty stored value counts, not only the string true that setUserHasRunBefore writes.
     */
    fun userHasRunAppBefore(): Boolean {
        val ans = getSharedPreferenceVal("app_has_run")
        return ans != null && ans != ""
    }

    fun setUserHasRunBefore() {
        setSharedPreferenceVal("app_has_run", "true")
    }

    fun userHasReceivedLocationError(): Boolean {
        val ans = getSharedPreferenceVal("location_has_errored")
        return ans != null && ans != ""
    }

    fun setUserHasReceivedLocationError() {
        setSharedPreferenceVal("location_has_errored", "true")
    }

    fun getUser(): User? {
        return currentUser
    }

    /**
     * With no usable stored token no request is made and onComplete gets null; the reply is
     * handled by handleFullUserCallback, which also updates currentUser.
     */
    fun getFullUser(
        onComplete: (User?) -> Unit
    ) {
        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null && authToken != "") {
            PiadaApi.getFullUser(authToken) { response -> handleFullUserCallback(this, onComplete, response)}
        } else {
            onComplete(null)
        }
    }

    /**
     * On the error path only code 498 has an effect, clearing currentUser; onReturn is reached
     * only when the reply had a body.
     */
    private fun handleFullUserCallback(
        singleton: DataProviderSingleton,
        onReturn: (User?) -> Unit,
        response: VolleyResponseObj
    ) {
        if (response?.data == null) {
            val code = response?.error?.code
            // 498 is treated as an expired token here; other error codes leave currentUser as it
            // was.
            if (code != null && code == 498) {
                // Auth token has expired.
                singleton.currentUser = null
            }
        } else {
            val user = Gson().fromJson(response.data, User::class.java)
            if (user != null) {
                singleton.currentUser = user
                onReturn(user)
            } else {
                onReturn(null)
            }
        }
    }

    /**
     * A successful login stores the user as currentUser and writes its auth_token to preferences,
     * where the token-reading methods here pick it up.
     */
    private fun handleLogInCallback(
        singleton: DataProviderSingleton,
        onReturn: (User) -> Unit,
        onError: (String) -> Unit,
        response: VolleyResponseObj
    ) {
        if (response?.data == null) {
            if (response.error?.message != null) {
                val error = response.error.message
                onError(error)
            } else {
                onError("An error occurred.")
            }
        } else {
            val user = Gson().fromJson(response.data, User::class.java)
            singleton.currentUser = user
            // Written before onReturn, so any request the caller sends from its callback already
            // finds the new token.
            singleton.setSharedPreferenceVal("auth_token", user.auth_token)
            onReturn(user)
        }
    }

    fun logIn(
        email: String,
        password: String,
        onComplete: (User) -> Unit,
        onError: (String) -> Unit
    ) {
        PiadaApi.logIn(email, password) { response ->
            handleLogInCallback(
                singleton = this,
                onReturn = onComplete,
                onError = onError,
                response = response
            )
        }
    }

    /**
     * When the validated user matches the cached one by email (either the email or the
     * email_address field), only the token and settings are copied in and the cached object is
     * returned, keeping its other loaded fields; otherwise the fresh user is passed on and
     * currentUser is not changed here.
     */
    fun mergePersistedUser(
        user: User,
        onComplete: (User?) -> Unit
    ) {
        if (currentUser != null
            && (currentUser?.email == user.email || currentUser?.email_address == user.email)) {
            // The cached object is changed in place, so anything holding a reference to
            // currentUser sees the new token at once.
            currentUser!!.auth_token = user.auth_token

            currentUser!!.settings = user.settings
            onComplete(currentUser)
        } else {
            onComplete(user)
        }
    }

    /**
     * Used at start-up and before settings changes to confirm the stored token still works; with
     * no usable token the result is onComplete(null), not onError.
     */
    fun persistUserFromAuth(onComplete: (User?) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null && authToken != "") {
            PiadaApi.validateAuthToken(authToken) { response ->
                handlePersistUserCallback(singleton = this,
                    onReturn = onComplete,
                    onError = onError,
                    response = response
                )
            }
        } else {
            onComplete(null)
        }
    }

    /**
     * Every missing body, whatever the server said, is reported as not logged in; a parsed user
     * goes through mergePersistedUser before onReturn.
     */
    private fun handlePersistUserCallback(
        singleton: DataProviderSingleton,
        onReturn: (User?) -> Unit,
        onError: (String) -> Unit,
        response: VolleyResponseObj
    ) {
        if (response?.data == null) {
            onError("User is not logged in.")
        } else {
            val user = Gson().fromJson(response.data, User::class.java)
            if (user != null) {
                // The merged user, either the updated cached object or the fresh one, is what the
                // caller receives.
                singleton.mergePersistedUser(user) { newUser ->
                    onReturn(newUser)
                }
            } else {
                onReturn(null)
            }
        }
    }

    /**
     * Builds the response lambda separately so forgotPassword can pass a ready handler to
     * OloApi.forgotPassword.
     */
    private fun forgotPasswordHandler(
        onReturn: (String) -> Unit,
        onError: (String) -> Unit
    ): (VolleyResponseObj) -> Unit {
        return {
            response: VolleyResponseObj ->
            forgotPasswordHandleCallback(onReturn, onError, response)
        }
    }

    fun forgotPassword(
        email: String,
        onComplete: (result: String) -> Unit,
        onError: (String) -> Unit) {
        OloApi.forgotPassword(email, forgotPasswordHandler(onComplete, onError))
    }

    /**
     * After sign-up the user and token are stored as in a login. If the system allows
     * notifications for the app, registerDeviceToken runs first and both its success and its
     * failure end in onReturn(user), so sign-up does not fail on that step.
     */
    private fun handleCreateUserCallback(
        singleton: DataProviderSingleton,
        onReturn: (User) -> Unit,
        onError: (String) -> Unit,
        response: VolleyResponseObj
    ) {
        if (response?.data == null) {
            if (response.error?.message != null) {
                val error = response.error.message
                onError(error)
            } else {
                onError("An error occurred.")
            }
        } else {
            val user = Gson().fromJson(response.data, User::class.java)
            singleton.currentUser = user
            singleton.setSharedPreferenceVal("auth_token", user.auth_token)
            val context = VolleyHandleRequest.getContext()!!
            val notificationManager = NotificationManagerCompat.from(context)
            // registerDeviceToken still requires the notificationOptedIn flag, so unless that is
            // set it takes its error path and onReturn follows straight away.
            if(notificationManager.areNotificationsEnabled()) {
                singleton.registerDeviceToken(
                    onComplete = { onReturn(user) },
                    onError = { onReturn(user) }
                )
            } else {
                onReturn(user)
            }
        }
    }

    fun createUser(
        firstName: String,
        lastName: String,
        emailAddress: String,
        password: String,
        cellNumber: String,
        birthday: String?,
        basketId: String?,
        onComplete: (User) -> Unit,
        onError: (String) -> Unit
    ){
        // birthday and basketId are nullable and are passed through to PiadaApi.createUser as
        // given.
        PiadaApi.createUser(
            firstName,
            lastName,
            emailAddress,
            password,
            cellNumber,
            birthday,
            basketId
        ) { response ->
            handleCreateUserCallback(
                singleton = this,
                onReturn = onComplete,
                onError = onError,
                response = response
            )
        }
    }


    // endregion
    // region PiadaPay & Logout

    fun logOut(onComplete : ((Boolean) -> Unit)) {
        // Local state (currentUser, the stored token and the basket) is cleared only when the
        // logout reply carries a body.
        getSharedPreferenceVal("auth_token")?.let {
            PiadaApi.logOut(it) { result  ->
                result.data?.let {
                    currentUser = null
                    removeSharedPreferenceVal("auth_token")
                    clearBasket()
                    onComplete(true)
                }
            }
        }
    }
    fun setUserDismissedPiadaGivesRoundup() {
        setSharedPreferenceVal("user_dismissed_pg_roundup", "true")
    }

    /**
     * Only the exact string true counts here, unlike userHasRunAppBefore, which accepts any
     * non-empty value.
     */
    fun getUserDismissedPiadaGivesRoundup(onComplete : ((Boolean) -> Unit)) {
        val userDidDismiss = getSharedPreferenceVal("user_dismissed_pg_roundup") == "true"
        onComplete(userDidDismiss)
    }

    fun setUserDismissedPiadaGivesPrompt() {
        setSharedPreferenceVal("user_dismissed_pg_prompt", "true")
    }

    fun getUserDismissedPiadaGivesPrompt(onComplete : ((Boolean) -> Unit)) {
        val userDidDismiss = getSharedPreferenceVal("user_dismissed_pg_prompt") == "true"
        onComplete(userDidDismiss)
    }

    /**
     * Revalidates the token first to get a fresh user, then sets piada_gives_opt_in in that user's
     * settings and sends the whole map back through updateUserSettings.
     */
    fun enrollInPiadaGives(onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        persistUserFromAuth({ user ->
            if (user != null) {
                // When the user has settings, the variable below is pointed at that same map, so
                // the validated user's own settings object is changed too; a new map is used only
                // when the user has none.
                var settings : HashMap<String, Any> = HashMap()
                user.settings?.let {
                    settings = it
                    settings["piada_gives_opt_in"] = true
                }  ?: run {
                    settings["piada_gives_opt_in"] = true
                }

                // The updated User passed here is not used; success is reported only as true.
                updateUserSettings(settings, { user ->
                    onComplete(true)
                }, EnrollInPiadaGivesErrorCallback(onError))
            } else {
                onError("You are not logged in.")
            }
        }, EnrollInPiadaGivesErrorCallback(onError))
    }

    /**
     * The lambda runs with the value UpdateLoyaltyOptStatusCallback supplies, and the
     * not-logged-in case goes to its own callback.
     */
    fun updateLoyaltyOptStatus(optedInToNew : Boolean, onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        persistUserFromAuth(UpdateLoyaltyOptStatusCallback(optedInToNew, this, onError) { chosen ->
            setUserNotificationOptIn(optedInToNew)
            // The opt-in flag was written just above, so registerDeviceToken reads the new choice;
            // registering first would check the old flag.
            if (optedInToNew) {
                // Registration result is ignored; onComplete reports the choice alone.
                registerDeviceToken({ }, { })
            }
            // onComplete reports the chosen value without waiting for the registration started
            // above.
            onComplete(chosen)
        }, UpdateLoyaltyOptStatusNotLoggedInCallback(onError))
    }

    fun setUserDismissedHolidayPopover() {
        setSharedPreferenceVal("user_dismissed_holiday24_popover", "true")
    }

    fun getUserDismissedHolidayPopover(onComplete : ((Boolean) -> Unit)) {
        val userDidDismiss = getSharedPreferenceVal("user_dismissed_holiday24_popover") == "true"
        onComplete(userDidDismiss)
    }

    // endregion
    // region user
    fun updateUser(firstName : String?, lastName : String?, emailAddress : String?, new_password: String?, current_password: String?, cellNumber: String?, birthday: String?, basketId : String?, onComplete: (User) -> Unit, onError: (String) -> Unit) {
        // A null stored token takes the outer run block and an empty one the inner else; both give
        // the same message.
        getSharedPreferenceVal("auth_token")?.let { token ->
            if (token != null && token != "") {
                PiadaApi.updateUser(
                    token,
                    firstName,
                    lastName,
                    emailAddress,
                    new_password,
                    current_password,
                    cellNumber,
                    birthday,
                    basketId
                ) {
                    updateUserHandleCallback(onComplete, onError, it)
                }
            } else {
                onError("You are not logged in.")
            }
        } ?: run {
            onError("You are not logged in.")
        }
    }
    /**
     * The map is sent as given; enrollInPiadaGives passes the user's full settings map with one
     * key changed.
     */
    fun updateUserSettings(settings: HashMap<String, Any>,onComplete: (User) -> Unit, onError: (String) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            if (token != null && token != "") {
                PiadaApi.updateUserSettings(
                    token,
                    settings
                ) { result ->
                    updateUserSettingsHandleCallback(onComplete, onError, result)
                }
            } else {
                onError("You are not logged in.")
            }
        } ?: run {
            onError("You are not logged in.")
        }
    }
    // endregion
    // region push_notification
    fun setUserNotificationOptIn(optedIn: Boolean) {
        // Opting out removes the key instead of writing false; readers compare with true, so both
        // cases read as not opted in.
        if (optedIn) {
            setSharedPreferenceVal("notificationOptedIn", "true")
        } else {
            removeSharedPreferenceVal("notificationOptedIn")
        }
    }

    fun registerDeviceToken(onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        // A post is sent only when all three hold: a device token, a non-empty auth token, and the
        // opt-in flag set to true.
        val token: String? = getSharedPreferenceVal("auth_token")
        val didOptIn = getSharedPreferenceVal("notificationOptedIn") == "true"

        // Without a token it cannot register now: the fetch ends in setDeviceToken, which
        // registers again only if the user is logged in and opted in.
        if (currentDeviceToken == null) {
            // Fetching the token registers it once it arrives
            getDeviceToken()
            onError("Could not register")
        } else if (currentDeviceToken != null && token != null && token != "" && didOptIn) {
            PiadaApi.postRegisterDeviceToken(
                currentDeviceToken!!,
                token
            ) { result ->
                // data is the response text, never a Boolean: an answer means the token is registered
                if (result.data != null) onComplete(true)
                else onError(result.error?.message ?: "Could not register")
            }
        } else {
            // Reached when logged out or not opted in; it uses the same message as the
            // missing-token case.
            onError("Could not register")
        }
    }

    /**
     * A failed task is dropped silently; currentDeviceToken stays null, and the next
     * registerDeviceToken call starts another fetch.
     */
    fun getDeviceToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }

            val token = task.result
            setDeviceToken(token)
        }
    }

    /**
     * Stores the new token and hands it to OloApi and PiadaApi before any registration attempt;
     * registration then runs only for a logged-in user who has opted in.
     */
    fun setDeviceToken(token: String) {
        val authToken: String? = getSharedPreferenceVal("auth_token")
        val didOptIn = getSharedPreferenceVal("notificationOptedIn") == "true"

        // Set before registerDeviceToken is called below, which checks this field.
        this.currentDeviceToken = token

        // propogate to APIs
        OloApi.setDeviceToken(token)
        PiadaApi.setDeviceToken(token)

        if (authToken != null && authToken != "" && didOptIn) {
            // currentDeviceToken was set above, so this call takes the post branch instead of
            // starting another fetch.
            registerDeviceToken(SetDeviceTokenBooleanCallback, SetDeviceTokenStringCallback)
        }
    }
    // endregion
    // region momos

    fun resendEmailConfirmation(onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            if (token != null && token != "") {
                PiadaApi.resendEmailconfirmation(
                        token) { result ->
                        resendEmailConfirmationHandleCallback(onComplete, onError, result)
                }
            } else {
                onError("You are not logged in.")
            }
        } ?: run {
            onError("You are not logged in.")
        }
    }
    // endregion
    // region order_ahead
    fun setGuestArrived(id: String, onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        // Only a null token is caught here; an empty stored token is still sent.
        getSharedPreferenceVal("auth_token")?.let { token ->
           PiadaApi.setGuestArrived(id, token) { result ->
                setGuestArrivedHandleCallback(onComplete, onError, result)
            }
        } ?: run {
            onError("You must log in to view previous orders.")
        }
    }

    fun getOrderById(id: String, onComplete: (OrderDetail?) -> Unit, onError: (String) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            PiadaApi.getOrderById(id, token) { result ->
                getOrderByIdHandleCallback(onComplete, onError, result)
            }
        } ?: run {
            onError("You must log in to view previous orders.")
        }
    }

    /**
     * Status comes from OloApi, while the order detail above comes from PiadaApi; a missing token
     * gives null like any other failure.
     */
    fun getOrderStatusById(id: String, onComplete: (RecentOrder?) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            OloApi.getOrderStatusById(id, token){ result ->
                getOrderStatusByIdHandleCallback(onComplete, result)
            }
        } ?: run {
            onComplete(null)
        }
    }

    fun getUserRecentOrders(onComplete: (List<RecentOrder>?) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            PiadaApi.getRecentOrders(token) { result ->
                getUserRecentOrdersHandleCallback(onComplete, result)
            }
        } ?: run {
            onComplete(null)
        }
    }
    // endregion
    // region favorites

    fun createUserFavorite(orderref : String, description: String, onComplete: (List<Favorite>?) -> Unit, onError: (String) -> Unit) {
        // A null token is reported through onComplete(null), not onError; server errors reach
        // onError through the handler.
        getSharedPreferenceVal("auth_token")?.let { token ->
            OloApi.createUserFavorite(token, orderref, description) { result ->
                createUserFavoriteHandleCallback(onComplete, onError, result)
            }
        } ?: run {
            onComplete(null)
        }
    }

    fun getUserFavorites(onComplete: (List<Favorite>?) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            PiadaApi.getFavorites(token) { result ->
                getUserFavoritesHandleCallback(onComplete, result)
            }
        } ?: run {
            onComplete(null)
        }
    }

    /**
     * This overload uses the stored token and reports every failure as null; the four-argument
     * overload below uses currentUser's token and forwards server errors.
     */
    fun deleteUserFavorite(id : String, onComplete: (List<Favorite>?) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            OloApi.deleteUserFavorite(id, token) { result ->
                deleteUserFavoriteHandleCallback(onComplete, result)
            }
        } ?: run {
            onComplete(null)
        }
    }


    // -----------------
    // CURRENT USER DATA
    // -----------------

    // possible errors: "You are not signed in."
    fun claimCatalogReward(reward_id: Int, program_id: String, onComplete: (String?) -> Unit, onError: (String) -> Unit) {
        // Checks the error before the body, the reverse of the companion handlers, so a reply
        // carrying both is treated as a failure; a body whose ClaimedReward has no code gives
        // null.
        fun handleCallback(responseObj: VolleyResponseObj?) {
            if (responseObj?.error?.message != null) {
                onError(responseObj?.error?.message!!)
            } else if (responseObj?.data != null) {
                val reward = Gson().fromJson(responseObj.data, ClaimedReward::class.java)
                if (reward.code != null) {
                    onComplete(reward.code!!)
                } else {
                    onComplete(null)
                }
            } else {
                onComplete(null)
            }
        }

        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null && authToken != "") {
            PiadaApi.claimCatalogReward(reward_id, program_id, authToken) { responseObj ->
                handleCallback(responseObj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    /**
     * type is the preference key itself; a null id deletes that key, so passing user_home_location
     * with null clears what getUserHomeLocation returns.
     */
    fun setUserLocationPreference(type: String, locationId: String?) {
        if (locationId != null) {
            setSharedPreferenceVal(type, locationId)
        } else {
            removeSharedPreferenceVal(type)
        }
    }

    /**
     * Inserts and then re-reads the whole table, so onComplete receives the full saved list
     * including the new entry, on an IO thread.
     */
    fun saveUserRestaurant(restaurant: UserRestaurant, onComplete: (List<UserRestaurant>) -> Unit) {
        scope.launch {
            userRestaurantDao.insertLocation(restaurant)
            var allUserRestaurants = userRestaurantDao.getAll()
            onComplete(allUserRestaurants!!)
        }
    }

    /**
     * Deletes by the table's Int id, not by the String vendor id that getUserRestaurantByVendorId
     * searches on.
     */
    fun deleteUserRestaurant(restaurantId: Int, onComplete: (List<UserRestaurant>) -> Unit) {
        scope.launch {
            userRestaurantDao.deleteById(restaurantId)
            var allUserRestaurants = userRestaurantDao.getAll()
            onComplete(allUserRestaurants!!)
        }
    }

    fun getUserRestaurantByVendorId(restaurantId: String, onComplete: (UserRestaurant?) -> Unit) {
        scope.launch {
            val matchedRestaurant = userRestaurantDao.findByVendorId(restaurantId)
            onComplete(matchedRestaurant)
        }
    }

    fun getUserRestaurants(onComplete: (List<UserRestaurant>) -> Unit) {
        scope.launch {
            val allUserRestaurants = userRestaurantDao.getAll()
            onComplete(allUserRestaurants!!)
        }
    }

    fun getUserHomeLocation(): String? {
        return getSharedPreferenceVal("user_home_location")
    }

    /**
     * Uses the token held on currentUser rather than the stored preference, so it needs a loaded
     * user, not just a saved token.
     */
    fun getDeliveryAddresses(onComplete: (List<DeliveryAddress>?) -> Unit) {
        if (currentUser != null) {
            if (currentUser!!.auth_token != null) {
                OloApi.getDeliveryAddresses(currentUser!!.auth_token) { responseObj ->
                    getDeliveryAddressesHandleCallback(onComplete, responseObj)
                }
            }
        }
    }

    fun deleteDeliveryAddress(id: String, onComplete: (Boolean?) -> Unit) {
        if (currentUser != null) {
            if (currentUser!!.auth_token != null) {
                OloApi.deleteDeliveryAddress(
                    currentUser!!.auth_token,
                    id
                ) { responseObj ->
                    deleteDeliveryAddressHandleCallback(onComplete, responseObj)
                }
            }
        }
    }

    /**
     * Only a null token is caught; the handler turns any failure into an empty list.
     */
    fun getUserRewards(onComplete: (List<Reward>?) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null) {
            PiadaApi.getUserRewards(authToken) { responseObj ->
                getUserRewardsHandleCallback(onComplete, responseObj)
            }
        } else {
            onComplete(emptyList())
        }
    }

    fun getUserChallenges(onComplete: (List<Challenge>?) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null) {
            PiadaApi.getUserChallenges(authToken) { responseObj ->
                getUserChallengesHandleCallback(onComplete, responseObj)
            }
        } else {
            onComplete(null)
        }
    }

    fun getUserPrograms(onComplete: (List<UserProgram>?) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null) {
            PiadaApi.getUserPrograms(authToken) { responseObj ->
                getUserProgramsHandleCallback(onComplete, responseObj)
            }
        } else {
            onComplete(null)
        }
    }

    // all_subs selects every subscription instead of only the live ones
    fun getUserSubscriptions(all_subs: Boolean = false, onComplete: (List<Subscription>?) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null && authToken != "") {
            // Both branches share one handler; only the endpoint differs.
            if (all_subs) {
                PiadaApi.getAllUserSubscriptions(authToken) { responseObj ->
                    getUserSubscriptionsHandleCallback(onComplete, responseObj)
                }
            } else {
                PiadaApi.getAliveUserSubscriptions(authToken) { responseObj ->
                    getUserSubscriptionsHandleCallback(onComplete, responseObj)
                }
            }
        }
    }

    /**
     * A server error message goes to onError; any other reply, including a failure without a
     * message, goes through the list handler and yields the list or null.
     */
    fun deleteUserFavorite(id: String, menuSlug: String, onComplete: (List<Favorite>?) -> Unit, onError: (String) -> Unit) {
        if (currentUser != null) {
            if (currentUser!!.auth_token != null) {
                OloApi.deleteUserFavorite(
                    id,
                    currentUser!!.auth_token
                ) { responseObj ->
                    if (responseObj?.error?.message != null) {
                        onError(responseObj?.error?.message!!)
                    } else {
                        deleteUserFavoriteHandleCallback(onComplete, responseObj)
                    }
                }
            }
        }
    }

    /**
     * Only a null token is caught, and that case is reported as null through onComplete rather
     * than onError.
     */
    fun cancelOrderById(id: String, onComplete: (RecentOrder?) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null) {
            OloApi.cancelOrderById(id, authToken) { responseObj ->
                cancelOrderByIdHandleCallback(onComplete, onError, responseObj)
            }
        } else {
            onComplete(null)
        }
    }

    /* Basket data */

    fun claimRewardCode(claim_code: String, onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        val token = getSharedPreferenceVal("auth_token")
        if (token != null && token != "") PiadaApi.claimRewardCode(claim_code, token) { claimRewardCodeHandleCallback(onComplete, onError, it) }
        else onError("You are not signed in.")
    }

    fun getBillingAccounts(onComplete: (List<BillingAccount>?) -> Unit) {
        val token = getSharedPreferenceVal("auth_token")
        // The same token is passed on to the handler, which uses it to fetch balances for
        // gift-card accounts.
        if (token != null) OloApi.getBillingAccounts(token) { getBillingAccountsHandleCallback(token, onComplete, it) }
        else onComplete(null)
    }

    fun deleteBillingAccount(id: String, onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        val token = getSharedPreferenceVal("auth_token")
        if (token != null) OloApi.deleteBillingAccount(id, token) { deleteBillingAccountHandleCallback(onComplete, onError, it) }
        else onError("You are not logged in.")
    }

    /**
     * Nothing is sent to mark the default: the full account list is fetched and the first account
     * whose cardsuffix matches is kept in defaultBillingAccount. Example: accounts ending 1234 and
     * 5678 with suffix 5678 store the second; with no match the previous default stays.
     */
    fun setBillingAccountAsDefault(accountSuffix: String) {
        val token = getSharedPreferenceVal("auth_token")
        if (token != null) {
            getBillingAccounts { accounts ->
                accounts?.let {
                    // find returns the first match, so if two accounts share a suffix the earlier
                    // one in the list wins.
                    val defaultAccount = it.find { account -> account.cardsuffix == accountSuffix }
                    if (defaultAccount != null) defaultBillingAccount = defaultAccount
                }
            }
        }
    }

    // Basket

    fun buildBasket(basket: Basket, persisting: Boolean, onComplete: (Basket) -> Unit) {
        // Runs on IO: reads the restaurant table and the saved handoff mode; when the basket has a
        // vendorid, attaches that Restaurant, makes it currentLocation and stores the basket as
        // currentBasket. A new basket (persisting false) goes through setInitialBasketHandoff; a
        // restored or updated one keeps the server's mode unless curbside_real was saved.
        scope.launch {
            val restaurants = restaurantDao.getAll()
            // Read before branching, so the curbside_real override below uses the mode saved when
            // the handoff was last chosen.
            var deliveryMode = getSharedPreferenceVal("basket_handoffmode")

            // When the table query gives null, the basket is not stored as currentBasket; only the
            // curbside override is applied before onComplete.
            if (restaurants != null) {
                basket?.let {
                    if (it.vendorid != null) {
                        val fullRestaurant = restaurantDao.findById(it.vendorid!!)
                        it.location = fullRestaurant
                        setCurrentLocation(it.location)
                        // Stored before the handoff step, so setDeliveryMode inside
                        // setInitialBasketHandoff finds this basket as currentBasket and sends its
                        // id.
                        setCurrentBasket(it)
                        // If a basket is new (not being retrieved from localstorage) we want
                        // to set a default handoff mode.
                        if (!persisting) setInitialBasketHandoff(it) { handedBasket ->
                            onComplete(handedBasket)
                        } else {
                            // Example: saved mode curbside_real and a server basket saying pickup;
                            // the basket handed on says curbside_real.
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

    /**
     * Only pickup baskets change: drive-thru wins over curbside when the location offers both, and
     * the choice is saved and then sent through setDeliveryMode, whose rebuilt basket is what
     * onComplete gets. Example: driveThruEnabled false and grabAndGoEnabled true give curbside.
     * setDeliveryMode rebuilds with persisting true, so this step does not run again.
     */
    fun setInitialBasketHandoff(basket: Basket, onComplete: (Basket) -> Unit) {
        if (basket.deliverymode == "pickup") {
            val hasDrivethru = basket.location?.driveThruEnabled()
            val hasCurbside = basket.location?.grabAndGoEnabled()
            var initialHandoff: String? = null

            // Both flags are nullable; only an explicit true selects a mode, so a basket without a
            // location stays as it is.
            when {
                hasDrivethru == true -> initialHandoff = "drivethru"
                hasCurbside == true -> initialHandoff = "curbside"
            }

            if (initialHandoff != null) {
                // Saved before the request; setDeliveryMode writes the same key again once the
                // server accepts it.
                setSharedPreferenceVal("basket_handoffmode", initialHandoff)
                setDeliveryMode(initialHandoff, {handedOffBasket ->
                    onComplete(handedOffBasket)
                }, SetInitialBasketHandoffErrorCallback)
            } else onComplete(basket)
        } else onComplete(basket)
    }

    /** Remote calls to API */
    // Create a new basket for a specific location.
    // TODO: Add error handling
    fun createBasket(locationId: String, onComplete: (Boolean) -> Unit) {
        // The stored token is sent even when empty; handleCreateBasketResponse parses, builds and
        // stores the new basket.
        val token = getSharedPreferenceVal("auth_token")
        OloApi.createBasket(token, locationId) { handleCreateBasketResponse(this, onComplete, it) }
    }

    //Create Basket from Favorite
    fun createBasketFromFavorite(favoriteId: String, onComplete: (Basket?) -> Unit, onError: (String) -> Unit) {
        // A missing token is reported as onComplete(null), not through onError.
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
        // orderId and orderref are both forwarded; without a token the result is null, as with
        // favorites.
        val token = getSharedPreferenceVal("auth_token")
        if (token != null && token != "") OloApi.createBasketFromRecent(token, orderId, orderref) {
            handleCreateBasketFromRecentResponse(this, onError, onComplete, it)
        }
        else onComplete(null)
    }

    /** End Remote calls */

    fun clearBasket() {
        // A missing key normally reads as empty rather than null, so the two removals usually run;
        // removing an absent key changes nothing.
        val basketId = getSharedPreferenceVal("basket_id")
        if (basketId != null) {
            removeSharedPreferenceVal("basket_id")
            removeSharedPreferenceVal("basket_handoffmode")
        }
        // currentBasket is dropped in every case, while currentLocation is kept.
        currentBasket = null
    }

  /**
   * Fills the order's contact fields from currentUser or marks it as a guest order, then submits
   * it against the current basket. The saved handoff mode is read before the request so the
   * handler can restore curbside_real on the confirmation; with no basket it reports null without
   * sending.
   */
  fun submitSplitOrder(order: Order, onComplete: (OrderConfirmation?) -> Unit, onError: (String?) -> Unit){
    val authToken = getSharedPreferenceVal("auth_token")
    val mode = getSharedPreferenceVal("basket_handoffmode")

    var cellnum: String? = null;

    if (currentUser != null) {
      cellnum = currentUser!!.cellNumber
      // Falls back to contact_number when cellNumber is missing, so the order carries whichever
      // phone field the user has.
      if (cellnum == null) {
        cellnum = currentUser!!.contact_number
      }

      order.authtoken = currentUser!!.auth_token
      order.usertype = "user"
      order.firstname = currentUser!!.first_name
      order.lastname = currentUser!!.last_name
      order.emailaddress = currentUser!!.email_address
      order.contactnumber = cellnum
    } else {
      order.usertype = "guest"
    }

    if (currentBasket != null){
      OloApi.submitSplitOrder(
        currentBasket!!.id,
        order,
        authToken
      ) {
        submitSplitOrderHandleCallback(mode, this, onComplete, onError, it)
      }
    } else {
      onComplete(null)
    }
  }


  /**
   * Looks up the Restaurant for the basket's vendorid in the local table on IO and sets it on the
   * basket object in place before handing the same object back.
   */
  fun setBasketLocation(basket: Basket, onComplete: (basket: Basket) -> Unit){
    scope.launch{
      if(restaurantDao.getAll() != null){
        basket.location = restaurantDao.findById(basket.vendorid!!);
        onComplete(basket)
      }
    }
  }

  /**
   * Three sources in order: the in-memory basket, given a location if it lacks one; nothing when
   * no basket id is stored; otherwise a server fetch through persistBasket followed by the
   * location lookup.
   */
  fun asyncRequestBasket(onComplete: (Basket?) -> Unit){
    val basketId: String? = getSharedPreferenceVal("basket_id")
    if(currentBasket != null){
      if(currentBasket!!.location != null) {
        onComplete(currentBasket!!)
      } else {
        setBasketLocation(currentBasket!!, AsyncRequestBasketCallback(this, onComplete))
      }
    } else
    if(basketId == null || basketId == ""){
      onComplete(null)
    } else {
      persistBasket{ basket ->
        if(basket != null){
          // Reads the basket buildBasket stored as current, not the lambda argument, before
          // attaching its location.
          setBasketLocation(getCurrentBasket()!!, AsyncRequestBasketCallback(this, onComplete))
        } else {
          onComplete(null)
        }
      }
    }
  }

  /**
   * Restores the basket whose id was saved in preferences. A reply without a body is treated as a
   * lost basket: the saved id, handoff mode and currentBasket are all dropped.
   */
  fun persistBasket(onComplete: (basket: Basket?) -> Unit) {
    val authToken = getSharedPreferenceVal("auth_token")
    val basketId = getSharedPreferenceVal("basket_id")

    if(authToken != null && basketId != null && basketId != ""){

      OloApi.retrieveBasket(authToken, basketId) {
        if(it != null && it.data != null){
          val basket = Gson().fromJson(
            it.data,
            Basket::class.java
          )
          // persisting true keeps the server's handoff mode and restores a saved curbside_real
          // instead of picking a default.
          buildBasket(basket, true, PersistBasketCallback(this, onComplete))
        } else {
          // Called before the cleanup lines below, so code inside the callback still sees the old
          // basket_id and currentBasket.
          onComplete(null)
          removeSharedPreferenceVal("basket_id")
          removeSharedPreferenceVal("basket_handoffmode")
          currentBasket = null
        }
      }

    }

  }

  /**
   * Each read goes through getBasket, so reading this property can start a server fetch.
   */
  internal val basket: Basket? get() = getBasket()

  /**
   * Returns the in-memory basket if there is one; otherwise it starts persistBasket and returns
   * basketRef.element as it stands when persistBasket returns.
   */
  fun getBasket(): Basket? {
    val basketRef = Ref.ObjectRef<Basket?>()
    val basketId = getSharedPreferenceVal("basket_id")

    if(currentBasket != null){
      return currentBasket!!
    }

    if (basketId != null) {
      persistBasket(GetBasketCallback(basketRef))
    }

    return basketRef.element
  }

  /**
   * Validation replies carry fresh pricing; only the price fields are merged into currentBasket,
   * and the caller receives currentBasket itself, not the parsed copy.
   */
  private fun validateBasketHandleCallback(singleton: DataProviderSingleton, onError: (ErrorResponse?) -> Unit, onComplete: (basket: Basket?) -> Unit, response: VolleyResponseObj?) {
    if (response!!.data != null){
      val basket = Gson().fromJson(response!!.data, Basket::class.java)
      // Merged rather than replaced, so products, handoff mode and the attached location on the
      // current basket stay as they were.
      singleton.mergeBasketPricingFromValidation(basket!!) { onComplete(it) }
    } else
    if (response!!.error != null) {
      onError(response!!.error);
    } else {
      onError(ErrorResponse(null, "An error occurred.", null))
    }
  }

  /**
   * Sends currentUser's token, or none for a guest; errors arrive as ErrorResponse objects rather
   * than strings.
   */
  fun validateBasket(onComplete: (basket: Basket?) -> Unit, onError: (error: ErrorResponse?) -> Unit){
    if (currentBasket != null && currentBasket!!.id != null){
      PiadaApi.validateBasket(currentBasket!!.id,
        if (currentUser != null) currentUser!!.auth_token else null
        ){
        validateBasketHandleCallback(this, onError, onComplete, it)
      }
    } else {
      onError(ErrorResponse(null, "No basket exists.", null))
    }
  }

  /**
   * Copies fees, tax (into salestax), taxes, subtotal, total and totalfees from the validated
   * basket; with no current basket, onComplete is not called.
   */
  fun mergeBasketPricingFromValidation(basket: Basket, onComplete: (basket: Basket?) -> Unit){
    if (currentBasket != null){
      currentBasket!!.fees = basket.fees
      currentBasket!!.salestax = basket.tax!!
      currentBasket!!.taxes = basket.taxes
      currentBasket!!.subtotal = basket.subtotal
      currentBasket!!.total = basket.total
      currentBasket!!.totalfees = basket.totalfees
      onComplete(currentBasket)
    }
  }

  internal val basketCount: Int get() = getBasketCount()

  /**
   * Counts units, not lines: products with quantities 2 and 3 give 5, and no basket or no products
   * gives 0.
   */
  fun getBasketCount(): Int{
    var total = 0

    if(currentBasket != null && currentBasket!!.products != null){
      currentBasket!!.products!!.forEach { i ->
        total += i.quantity
      }
    }

    return total
  }

  /**
   * Sends the stored token, which may be empty, with the current basket id; with no basket the
   * result is null without a request.
   */
  fun getBillingSchemesForBasket(onComplete: (schemes: List<BillingScheme>?) -> Unit, onError: (error: String?) -> Unit){
    val authToken = getSharedPreferenceVal("auth_token")

    if(currentBasket != null){
      OloApi.getBillingSchemesForBasket(
        currentBasket!!.id,
        authToken
      ) {
        getBillingSchemesForBasketHandleCallback(onComplete, it)
      }
    } else {
      onComplete(null)
    }
  }

  /**
   * With a basket the product is added straight away; with no basket but a selected restaurant, a
   * basket is created first and the add runs in createBasket's completion, whatever Boolean it
   * receives.
   */
  fun addMenuItem (item: MenuItem, quantity: Int, specialInstructions: String?, choices: String, onComplete: (basket: Basket?) -> Unit, onError: (error: String?) -> Unit){
    if (currentBasket != null && currentBasket!!.id != null) {
      addMenuItemToBasket(item, quantity, specialInstructions, choices, AddMenuItemSuccessCallback(onComplete), AddMenuItemErrorCallback(onError))
    } else {
      if (currentLocation != null) {
        // addMenuItemToBasket reads currentBasket's id, so this nested add relies on the new
        // basket having been stored by the time the completion runs.
        createBasket(currentLocation!!.id){
          addMenuItemToBasket(item, quantity, specialInstructions, choices, NestedAddMenuItemSuccessCallback(onComplete), NestedAddMenuItemErrorCallback(onError))
        }
      }
    }
  }

    /**
     * Unlike addMenuItemToBasket, the reply is stored with setCurrentBasket rather than passed
     * through buildBasket, so no Restaurant is attached to it and a saved curbside_real mode is
     * not reapplied here.
     */
    fun updateBasketItem(
        itemId: String,
        basketItemId: String,
        quantity: Int,
        specialInstructions: String?,
        choices: String,
        onComplete: (Basket) -> Unit,
        onError: (String) -> Unit
    ) {
        val authToken = currentUser?.auth_token;
        if (this.currentBasket != null && this.currentBasket!!.id != null) {
            OloApi.updateBasketItem(
                itemId,
                basketItemId,
                quantity,
                specialInstructions,
                choices,
                this.currentBasket!!.id,
                authToken
            ) {
                // The whole basket from the reply replaces currentBasket, including its totals.
                if (it.data != null) {
                    val newBasket = Gson().fromJson(it.data, Basket::class.java)
                    setCurrentBasket(newBasket)
                    onComplete(newBasket)
                } else if (it.error?.message != null) {
                    onError(it.error.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }
    }

    /**
     * currentBasket must already be set, since its id is read directly; the reply goes through
     * buildBasket with persisting true, which stores it and attaches its location before
     * onComplete.
     */
    fun addMenuItemToBasket(
        item: MenuItem, quantity: Int, specialInstructions: String?,
        choices: String, onComplete: (Basket) -> Unit, onError: (String) -> Unit) {
        val authToken = currentUser?.auth_token;
        OloApi.addProduct(
            item.id,
            quantity,
            specialInstructions,
            choices,
            this.currentBasket!!.id,
            authToken
        ) {
            if (it.data != null) {
                val newBasket = Gson().fromJson(it.data, Basket::class.java)
                // The lambda's it here is the rebuilt basket, which shadows the response's it.
                buildBasket(newBasket, true) {
                    onComplete(it)
                }
            } else if (it.error?.message != null) {
                onError(it.error.message!!)
            } else {
                onError("An error occurred.")
            }
        }
    }

    /**
     * Like updateBasketItem, the reply replaces currentBasket directly; any failure gives null
     * with no message.
     */
    fun removeMenuItem(itemId: String, onComplete: (Basket?) -> Unit) {
        val authToken = currentUser?.auth_token;
        if (this.currentBasket != null && this.currentBasket!!.id != null) {
            OloApi.removeProduct(itemId, this.currentBasket!!.id, authToken) {
                if (it.data != null) {
                    val newBasket = Gson().fromJson(it.data, Basket::class.java)
                    setCurrentBasket(newBasket)
                    onComplete(newBasket)
                } else {
                    onComplete(null)
                }
            }
        }
    }

    /**
     * Asks for upsell items for the current basket id; with no basket it fails at once without a
     * request.
     */
    fun getBasketUpsells(onComplete: (List<MenuItem>) -> Unit, onError: (String) -> Unit) {
        if (this.currentBasket != null && this.currentBasket!!.id != null) {
            PiadaApi.getBasketUpsells(
                this.currentBasket!!.id!!,
                fun (obj: VolleyResponseObj?) {
                    getBasketUpsellsHandleCallback(onComplete, onError, obj)
                }
            )
        } else {
            onError("No basket present.")
        }
    }

    /**
     * The mode is saved to preferences only after the server accepts it; the reply then goes
     * through buildBasket with persisting true.
     */
    fun setDeliveryMode(mode: String, onComplete: (Basket) -> Unit, onError: (String) -> Unit) {
        if (this.currentBasket != null) {
            OloApi.setDeliveryMode(mode, this.currentBasket!!.id) {
                if (it.data != null) {
                    val syncedBasket = Gson().fromJson(it.data, Basket::class.java)
                    // Written before buildBasket reads basket_handoffmode, so a curbside_real
                    // value is what buildBasket sees when the new mode is curbside_real.
                    setSharedPreferenceVal("basket_handoffmode", mode)
                    buildBasket(syncedBasket, true) {
                        onComplete(it)
                    };
                } else if (it.error?.message != null) {
                    onError(it.error.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }
    }

    /**
     * The server is told pickup; curbside_real exists only on this device, saved as the handoff
     * mode and set on the basket after the pickup reply, and buildBasket and
     * submitSplitOrderHandleCallback reapply it from that saved value.
     */
    fun setCurbsidePickup(onComplete: (Basket) -> Unit, onError: (String) -> Unit) {
        if (this.currentBasket != null) {
            this.setDeliveryMode("pickup", {
                // Written after setDeliveryMode has saved pickup, so curbside_real is what stays
                // saved.
                setSharedPreferenceVal("basket_handoffmode", "curbside_real")
                it.deliverymode = "curbside_real"
                setCurrentBasket(it)
                onComplete(getCurrentBasket()!!)
            }, SetCurbsidePickupErrorCallback(onError))
        }
    }

    /**
     * All four parts must be non-empty; if any one is missing, null is returned even when the
     * others are saved.
     */
    fun getCurbsideVehicleLocally(): CurbsideVehicle? {
        val make = getSharedPreferenceVal("curbsideMake")
        val model = getSharedPreferenceVal("curbsideModel")
        val color = getSharedPreferenceVal("curbsideColor")
        val plate = getSharedPreferenceVal("curbsidePlate")

        return if (make != "" && model != "" && color != "" && plate != "")
            CurbsideVehicle(make, model, color, plate) else null
    }

    /**
     * Each part is written with its own blocking commit.
     */
    fun saveCurbsideVehicleLocally(vehicle: CurbsideVehicle) {
        setSharedPreferenceVal("curbsideMake", vehicle.make!!)
        setSharedPreferenceVal("curbsideModel", vehicle.model!!)
        setSharedPreferenceVal("curbsideColor", vehicle.color!!)
        setSharedPreferenceVal("curbsidePlate", vehicle.license_plate!!)
    }

    /**
     * A successful reply switches the saved handoff mode to dispatch before buildBasket runs, so a
     * saved curbside_real is replaced and not reapplied.
     */
    fun setDeliveryAddress(
        id: String?,
        address1: String?,
        address2: String?,
        city: String?,
        zip: String?,
        instructions: String?,
        phonenumber: String?,
        saveAsDefault: Boolean?,
        onComplete: (Basket) -> Unit,
        onError: (String) -> Unit
    ) {
        if (this.currentBasket != null) {
            OloApi.setDeliveryAddress(
                id,
                address1,
                address2,
                city,
                zip,
                instructions,
                phonenumber,
                this.currentBasket!!.id,
                saveAsDefault
            ) {
                if (it.data != null) {
                    val syncedBasket = Gson().fromJson(it.data, Basket::class.java)
                    // Written before buildBasket reads the mode, which is why the curbside
                    // override does not apply to this basket.
                    setSharedPreferenceVal("basket_handoffmode", "dispatch")
                    buildBasket(syncedBasket, true) {
                        onComplete(it)
                    };
                } else if (it.error?.message != null) {
                    onError(it.error.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }
    }

    /**
     * The parts are passed to OloApi as separate integers along with the basket id; on success the
     * rebuilt basket is what onComplete gets.
     */
    fun setTimeWanted(
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        onComplete: (Basket) -> Unit,
        onError: (String) -> Unit
    ) {
        if (this.currentBasket != null) {
            OloApi.setTimeWanted(
                year,
                month,
                day,
                hour,
                minute,
                this.currentBasket!!.id
            ) {
                if (it.data != null) {
                    val newBasket = Gson().fromJson(it.data, Basket::class.java)
                    buildBasket(newBasket, true, fun(basket: Basket) {
                        onComplete(basket)
                    })
                } else if (it.error?.message != null) {
                    onError(it.error.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }
    }

    /**
     * The tip amount goes with the current basket id; on success the rebuilt basket is returned.
     */
    fun setBasketTip(amount: Double, onComplete: (Basket) -> Unit, onError: (String) -> Unit) {
        if (this.currentBasket != null) {
            OloApi.setBasketTip(this.currentBasket!!.id, amount) {
                if (it.data != null) {
                    val newBasket = Gson().fromJson(it.data, Basket::class.java)
                    buildBasket(newBasket, true, fun(basket: Basket) {
                        onComplete(basket)
                    })
                } else if (it.error?.message != null) {
                    onError(it.error.message!!)
                } else {
                    onError("An error occurred.")
                }
            }
        }
    }

    //Available rewards for the current basket
    fun applyAvailableRewardsForBasket(
        onComplete: (Basket?) -> Unit,
        onError: (String) -> Unit
    ) {
        val authToken = getSharedPreferenceVal("auth_token")
        // Three chained calls: eligible loyalty schemes, then qualifying rewards under the first
        // scheme, then applying the first reward's reference. Only the first entry of each list is
        // used, and the auth token must be non-empty.
        if (currentBasket != null && authToken != null && authToken != "") {

            eligibleLoyaltySchemesForBasket(
                currentBasket!!.id,
                authToken,
                { loyaltySchemes ->
                    if (loyaltySchemes != null && loyaltySchemes.isNotEmpty()) {

                        qualifyingRewardsForBasket(
                            currentBasket!!.id,
                            loyaltySchemes.first().id!!,
                            authToken,
                            { loyaltyRewards ->
                                if (loyaltyRewards != null && loyaltyRewards.isNotEmpty()) {
                                    OloApi.applyAvailableRewardsForBasket(
                                        currentBasket!!.id,
                                        loyaltySchemes.first().id!!,
                                        loyaltyRewards.first().reference,
                                        authToken
                                    ) { response ->
                                        if (response.data != null) {
                                            val updatedBasket = Gson().fromJson(response.data, Basket::class.java)

                                            // On success the reply is rebuilt like any other
                                            // basket change, so currentBasket holds the basket
                                            // with the reward applied.
                                            buildBasket(updatedBasket, true) {
                                                onComplete(it)
                                            }

                                        } else {
                                            // applyAvailableRewardsForBasket returned no data, so the basket is
                                            // checked for rewards applied anyway. If none stuck,
                                            // the profile's payment type is taken off the basket;
                                            // without a payment type this ends in a generic error.
                                            testAppliedRewardsForBasket {
                                                if (it) { // at least one reward is applied, return to the basket
                                                    onComplete(null)
                                                } else { // no rewards applied, remove the payment method
                                                    if (currentUser?.profile?.payment_type != null) {
                                                        removeAppliedPaymentMethodFromCurrentBasket(
                                                            currentUser?.profile?.payment_type!!,
                                                            onComplete,
                                                            onError
                                                        )
                                                    } else {
                                                        onError("An error occurred")
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    //no rewards available, the basket stays unchanged
                                    onComplete(null)
                                }
                            },
                            onError
                        )
                    } else {
                        //No loyalty schemes available
                        onError("No loyalty schemes are currently available")
                    }
                },
                ForwardRewardsErrorCallback(onError)
            )
        }
    }

    /**
     * Reports whether the current basket holds at least one applied reward.
     */
    fun testAppliedRewardsForBasket(onComplete: (Boolean) -> Unit) {
        onComplete(currentBasket?.appliedrewards?.isNotEmpty() == true)
    }

    /**
     * No API call takes a payment method off a basket (payments travel with the order at submit),
     * so the current basket stays as it is and the caller gets null, meaning nothing changed.
     */
    fun removeAppliedPaymentMethodFromCurrentBasket(paymentType: String, onComplete: (Basket?) -> Unit, onError: (String) -> Unit) {
        onComplete(null)
    }

    /**
     * Uses currentUser's token; success is true once the rebuilt basket has been stored as
     * current.
     */
    fun removeAppliedReward(
        onComplete: (Boolean?) -> Unit,
        onError: (String) -> Unit
    ) {
        val authToken = currentUser?.auth_token
        if (currentBasket != null) {
            if (currentBasket?.appliedrewards != null && currentBasket?.appliedrewards!!.isNotEmpty()) {

                //Only the first applied reward is removed
                val reward = currentBasket?.appliedrewards?.first()?.rewardid!!
                // The rewardid of the first applied reward is what gets removed.
                OloApi.removeAppliedReward(currentBasket!!.id, reward, authToken) {
                    if (it.data != null) {
                        val updatedBasket = Gson().fromJson(it.data, Basket::class.java)

                        buildBasket(updatedBasket, true) {
                            onComplete(true)
                        }

                    } else {
                        if (it.error != null && it.error.message != null) {
                            onError(it.error.message!!)
                        } else {
                            onError("An error occurred.")
                        }
                    }
                }
            } else {
                onError("No rewards are current applied to this basket.")
            }
        }

    }

    //Rewards for the selected basket
    fun qualifyingRewardsForBasket(
        bid: String,
        mid: String,
        authToken: String,
        onComplete: (List<LoyaltyReward>?) -> Unit,
        onError: (String) -> Unit
    ) {
        // applyAvailableRewardsForBasket passes the basket id as bid and the first scheme's id as
        // mid; a missing body always gives the same text.
        OloApi.getRewardsForBasket(
            bid,
            mid,
            authToken
        ) {
            if (it?.data != null) {
                val wrapper = Gson().fromJson(it.data, LoyaltyRewardWrapper::class.java)
                onComplete(wrapper.rewards)
            } else {
                onError("No rewards available")
            }
        }
    }

    //Loyalty schemes for the selected basket
    fun eligibleLoyaltySchemesForBasket(
        bid: String,
        authToken: String,
        onComplete: (List<LoyaltyScheme>?) -> Unit,
        onError: (String) -> Unit
    ) {
        // A missing body gives the same text as qualifyingRewardsForBasket, and the schemes list
        // is unwrapped from LoyaltySchemeWrapper.
        OloApi.eligibleLoyaltySchemesForBasket(
            bid,
            authToken
        ) {
            if (it?.data != null) {
                val wrapper = Gson().fromJson(it.data, LoyaltySchemeWrapper::class.java)
                onComplete(wrapper.schemes)
            } else {
                onError("No rewards available")
            }
        }
    }


    // Rewards Code
    fun applyRewardCode(
        rewardcode: String,
        onComplete: (Basket?) -> Unit,
        onError: (String) -> Unit
    ) {

        // Uses currentUser's token, so a guest sends none; with no basket the result is null
        // without a request.
        val authToken = currentUser?.auth_token

        if (currentBasket != null) {
            PiadaApi.applyRewardCode(rewardcode, currentBasket!!.id, authToken) {
                if (it.data != null) {
                    val updatedBasket = Gson().fromJson(it.data, Basket::class.java)

                    buildBasket(updatedBasket, true) {
                        onComplete(it)
                    }

                } else {
                    if (it.error != null && it.error.message != null) {
                        onError(it.error.message!!)
                    } else {
                        onError("An error occurred.")
                    }
                }
            }
        } else {
            onComplete(null)
        }
    }

    /**
     * Failures give null, the same value as having no basket.
     */
    fun removeRewardCode(rewardcode: String, onComplete: (Basket?) -> Unit) {

        val authToken = currentUser?.auth_token

        if (currentBasket != null) {
            PiadaApi.removeRewardCode(rewardcode, currentBasket!!.id, authToken) {
                if (it.data != null) {
                    val updatedBasket = Gson().fromJson(it.data, Basket::class.java)

                    buildBasket(updatedBasket, true) {
                        onComplete(it)
                    }

                } else {
                    onComplete(null)
                }
            }
        } else {
            onComplete(null)

        }
    }

    // Promo Code
    fun applyPromoCode(
        couponcode: String,
        onComplete: (Basket?) -> Unit,
        onError: (String) -> Unit
    ) {
        // Follows the reward-code flow: the rebuilt basket on success, otherwise the server
        // message or a generic error.
        val authToken = currentUser?.auth_token

        if (currentBasket != null) {

            PiadaApi.applyPromoCode(couponcode, currentBasket!!.id, authToken) {
                if (it.data != null) {
                    val updatedBasket = Gson().fromJson(it.data, Basket::class.java)

                    buildBasket(updatedBasket, true) {
                        onComplete(it)
                    }

                } else {
                    if (it.error != null && it.error.message != null) {
                        onError(it.error.message!!)
                    } else {
                        onError("An error occurred.")
                    }
                }
            }
        } else {
            onComplete(null)
        }
    }

    /**
     * Mirrors removeRewardCode: the rebuilt basket on success, null on failure or with no basket.
     */
    fun removePromoCode(couponcode: String, onComplete: (Basket?) -> Unit) {
        val authToken = currentUser?.auth_token

        if (currentBasket != null) {
            PiadaApi.removePromoCode(couponcode, currentBasket!!.id, authToken) {
                if (it.data != null) {
                    val updatedBasket = Gson().fromJson(it.data, Basket::class.java)

                    buildBasket(updatedBasket, true) {
                        onComplete(it)
                    }

                } else {
                    onComplete(null)
                }
            }
        } else {
            onComplete(null)


        }
    }

    //Donation amount
    fun setDonationAmount(
        id: String,
        amount: Double,
        onComplete: (Basket?) -> Unit,
        onError: (String) -> Unit
    ) {

        // The rebuilt basket is returned on success; a failure and a missing basket both give
        // null.
        if (currentBasket != null) {
            OloApi.setDonationAmount(id, amount, currentBasket!!.id) {
                if (it.data != null) {
                    val updatedBasket = Gson().fromJson(it.data, Basket::class.java)

                    buildBasket(updatedBasket, true) {
                        onComplete(it)
                    }

                } else {
                    onComplete(null)
                }
            }
        } else {
            onComplete(null)
        }
    }

    /**
     * Removes the named custom field from the current basket; the rebuilt basket is returned, or
     * null on failure.
     */
    fun removeCustomField(field: String, onComplete: (Basket?) -> Unit) {
        if (currentBasket != null) {
            OloApi.removeCustomField(currentBasket!!.id, field) {
                if (it.data != null) {
                    val updatedBasket = Gson().fromJson(it.data, Basket::class.java)

                    buildBasket(updatedBasket, true) {
                        onComplete(it)
                    }

                } else {
                    onComplete(null)
                }
            }
        } else {
            onComplete(null)


        }
    }

    /**
     * Links need a non-empty stored token; without one the request is not sent and onError reports
     * it.
     */
    fun getPastaPortalLinks(
        onComplete: (List<PastaPortalLink>?) -> Unit,
        onError: (String) -> Unit
    ) {
        val sharedPreferenceVal = getSharedPreferenceVal("auth_token")

        if (sharedPreferenceVal != null && sharedPreferenceVal != "") {
            PiadaApi.getPastaPortalLinks(sharedPreferenceVal) { getPastaPortalLinksHandleCallback(onComplete, onError, it) }
        } else {
            onError("You are not logged in.")
        }
    }

    fun getPastaPortalNotifications(
        onComplete: (List<Notification>?) -> Unit,
        onError: (String) -> Unit
    ) {
        val sharedPreferenceVal = getSharedPreferenceVal("auth_token")

        if (sharedPreferenceVal != null && sharedPreferenceVal != "") {
            PiadaApi.getPastaPortalNotifications(sharedPreferenceVal) { getPastaPortalNotificationsHandleCallback(onComplete, it) }
        } else {
            onComplete(null)
        }
    }


    /**
     * With no usable token the result is null; otherwise the handler returns the message list
     * parsed from the reply.
     */
    fun setNotificationRead(id: Int, onComplete: (List<Notification>?) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.setNotificationRead(id, authToken) { obj ->
                setNotificationReadHandleCallback(onComplete, obj)
            }
        } else {
            onComplete(null)
        }
    }

    /**
     * Without a token the result is null, the same value the handler uses for a failed delete.
     */
    fun deleteNotification(id: Int, onComplete: (Boolean?) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.deleteNotification(id, authToken) { obj ->
                deleteNotificationHandleCallback(onComplete, obj)
            }
        } else {
            onComplete(null)
        }
    }

    fun saveNotificationsPrompted() {
        setSharedPreferenceVal("prompted_notifications", "true")
    }

    fun getNotificationsPrompted(): Boolean = notificationsPrompted

    /**
     * An unset key, an empty value and the string false all read as not prompted; any other stored
     * value counts as prompted.
     */
    internal val notificationsPrompted: Boolean
        get() {
            val notificationPromptedVal = getSharedPreferenceVal("prompted_notifications")
            return notificationPromptedVal != null && notificationPromptedVal != "" && notificationPromptedVal != "false"
        }

    /**
     * The gift-card methods below each need a non-empty stored token and hand the reply to the
     * matching companion handler.
     */
    fun getUserGiftCards(onComplete: (List<GiftCard>?) -> Unit, onError: (error: String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.getGiftCards(authToken) { obj ->
                getUserGiftCardsHandleCallback(onComplete, onError, obj)
            }
        } else {
            onError("You are not logged in.")
        }
    }

    fun addGiftCard(card_number: String, pin: String, onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.addGiftCard(card_number, pin, authToken) { obj ->
                addGiftCardHandleCallback(onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    fun deleteGiftCard(id: Int, onComplete: (Boolean?) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.deleteGiftCard(id, authToken) { obj ->
                deleteGiftCardHandleCallback(onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    /**
     * onHeaders comes last in this signature but runs before onComplete when the reply carries
     * headers.
     */
    fun purchaseGiftCard(giftCardPurchase: GiftCardPurchase, onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, onHeaders: (HashMap<Any, Any>?) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.purchaseGiftCard(giftCardPurchase, authToken) { obj ->
                purchaseGiftCardHandleCallback(onHeaders, onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    /**
     * Sends the card id and the auto-reload settings; the reply is the updated card.
     */
    fun updateGiftCardAutoReload(giftCardId: Int, giftCardAutoReloadPurchase: GiftCardAutoReloadPurchase, onComplete: (GiftCard?) -> Unit, onError: (error: String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.updateGiftCardAutoReload(giftCardId, giftCardAutoReloadPurchase, authToken) { obj ->
                updateGiftCardAutoReloadHandleCallback(onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    fun cancelGiftCardAutoReload(giftCardId: Int, onComplete: (GiftCard?) -> Unit, onError: (error: String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.cancelGiftCardAutoReload(giftCardId, authToken) { obj ->
                cancelGiftCardAutoReloadHandleCallback(onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    fun addValueToGiftCard(card_number: String, pin: String, onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.addValueToGiftCard(card_number, pin, authToken) { obj ->
                addValueToGiftCardHandleCallback(onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    fun getUserSavedCreditCards(onComplete: (List<SavedCreditCard>?) -> Unit, onError: (error: String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.getSavedCreditCards(authToken) { obj ->
                getUserSavedCreditCardsHandleCallback(onComplete, onError, obj)
            }
        } else {
            onError("You are not logged in.")
        }
    }

    /**
     * onError is accepted but not passed on; only a successful reply produces a callback.
     */
    fun getGlobalAppMessage(onComplete: (AppMessage) -> Unit, onError: (String) -> Unit) {
        PiadaApi.getGlobalAppMessage { obj ->
            getGlobalAppMessageHandleCallback(onComplete, obj)
        }
    }

    /**
     * id may be null and is passed through unchanged.
     */
    fun getFeatureImage(id: String?, onComplete: (image: ContentImageWrapper) -> Unit, onError: (error: String) -> Unit) {
        PiadaApi.getFeatureImage(id) { obj ->
            getFeatureImageHandleCallback(onComplete, onError, obj)
        }
    }

    /**
     * Builds the campaign from fixed instants parsed on the device with no request, and calls
     * onComplete synchronously. The pattern has no zone, so Joda-Time reads each instant in the
     * device's default time zone, and onError is never called.
     */
    fun getHolidayCampaign(onComplete: (holiday: Campaign?) -> Unit, onError: (String) -> Unit) {
        val shortDateTimeFormat = DateTimeFormat.forPattern("yyyyMMdd HH:mm")

        val campaignPreAvailabilityStart = shortDateTimeFormat.parseDateTime("20241112 00:00")
        val campaignPostAvailabilityEnd = shortDateTimeFormat.parseDateTime("20250107 23:59")

        val promoAvailabilityStart = shortDateTimeFormat.parseDateTime("20241112 00:00")
        val promoAvailabilityEnd = shortDateTimeFormat.parseDateTime("20250131 23:59")

        val extraCheeseFridayAvailabilityEnd = shortDateTimeFormat.parseDateTime("20250630 23:59")

        onComplete(
            Campaign(
                campaignPreAvailabilityStart,
                campaignPostAvailabilityEnd,
                promoAvailabilityStart,
                promoAvailabilityEnd,
                extraCheeseFridayAvailabilityEnd
            )
        )
    }
}
