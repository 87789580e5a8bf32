package com.selnonex.piada.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.models.Challenge
import com.selnonex.piada.data.models.ChallengeWrapper
import com.selnonex.piada.data.models.ClaimedReward
import com.selnonex.piada.data.models.DeliveryAddress
import com.selnonex.piada.data.models.DeliveryAddressWrapper
import com.selnonex.piada.data.models.Favorite
import com.selnonex.piada.data.models.FavoritesWrapper
import com.selnonex.piada.data.models.ProgramWrapper
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.data.models.RewardsWrapper
import com.selnonex.piada.data.models.Subscription
import com.selnonex.piada.data.models.SubscriptionWrapper
import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.UserProgram
import com.selnonex.piada.data.models.UserRestaurant
import com.selnonex.piada.data.models.VolleyResponseObj
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The private constructor means instances can only be made inside this class.
 */
class DataProviderSingleton private constructor() {

    private var currentUser: User? = null
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    // -----------------
    // CURRENT USER DATA
    // -----------------

    // possible errors: "You are not signed in."
    fun claimCatalogReward(reward_id: Int, program_id: String, onComplete: (String?) -> Unit, onError: (String) -> Unit) {
        fun handleCallback(responseObj: VolleyResponseObj?) {
            // An error message wins over any data. If the response has no error and no data,
            // onComplete(null) runs, so null is not a failure signal.
            if (responseObj?.error?.message != null) {
                onError(responseObj?.error?.message!!)
            } else if (responseObj?.data != null) {
                val reward = Gson().fromJson(responseObj.data, ClaimedReward::class.java)
                // A reward parsed without a code still completes, with null.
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
        // An empty token is treated the same as a missing one, as not signed in.
        if (authToken != null && authToken != "") {
            PiadaApi.claimCatalogReward(reward_id, program_id, authToken) { responseObj ->
                handleCallback(responseObj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    /**
     * type is the preference key. A null locationId removes the key instead of storing an empty
     * value.
     */
    fun setUserLocationPreference(type: String, locationId: String?) {
        if (locationId != null) {
            setSharedPreferenceVal(type, locationId)
        } else {
            removeSharedPreferenceVal(type)
        }
    }

    fun saveUserRestaurant(restaurant: UserRestaurant, onComplete: (List<UserRestaurant>) -> Unit) {
        // These callbacks run inside the coroutine on a Dispatchers.IO thread, not the main
        // thread, so callers must switch threads before touching views. The insert finishes before
        // the list is read, so the returned list includes the new restaurant.
        scope.launch {
            getUserRestaurantDao().insertLocation(restaurant)
            var allUserRestaurants = getUserRestaurantDao().getAll()
            onComplete(allUserRestaurants)
        }
    }

    fun deleteUserRestaurant(restaurantId: Int, onComplete: (List<UserRestaurant>) -> Unit) {
        scope.launch {
            // The list is read after the delete, so it no longer holds the removed restaurant.
            getUserRestaurantDao().deleteById(restaurantId)
            var allUserRestaurants = getUserRestaurantDao().getAll()
            onComplete(allUserRestaurants)
        }
    }

    fun getUserRestaurantByVendorId(restaurantId: String, onComplete: (UserRestaurant?) -> Unit) {
        scope.launch {
            val matchedRestaurant = getUserRestaurantDao().findByVendorId(restaurantId)
            onComplete(matchedRestaurant)
        }
    }

    fun getUserRestaurants(onComplete: (List<UserRestaurant>) -> Unit) {
        scope.launch {
            val allUserRestaurants = getUserRestaurantDao().getAll()
            onComplete(allUserRestaurants)
        }
    }

    fun getUserHomeLocation(): String? {
        return getSharedPreferenceVal("user_home_location")
    }

    fun getDeliveryAddresses(onComplete: (List<DeliveryAddress>?) -> Unit) {
        fun handleCallback(response: VolleyResponseObj?) {
            // The data is parsed into a wrapper, and only its deliveryaddresses list is passed on,
            // which may itself be null.
            if (response != null && response.data != null) {
                val gson = Gson()
                val deliveryAddressWrapperType: Type = object : TypeToken<DeliveryAddressWrapper>() {}.type
                val deliveryAddressWrapper: DeliveryAddressWrapper = gson.fromJson(response.data, deliveryAddressWrapperType)
                onComplete(deliveryAddressWrapper.deliveryaddresses)
            } else {
                onComplete(null)
            }
        }

        // The Olo calls take the token from currentUser, while the Piada calls read the
        // "auth_token" preference, so the two paths can differ in whether a user counts as signed
        // in.
        if (currentUser != null) {
            if (currentUser!!.auth_token != null) {
                OloApi.getDeliveryAddresses(currentUser!!.auth_token) { responseObj ->
                    handleCallback(responseObj)
                }
            }
        }
    }

    fun deleteDeliveryAddress(id: String, onComplete: (Boolean?) -> Unit) {
        fun handleCallback(response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                onComplete(true)
            } else {
                onComplete(null)
            }
        }

        if (currentUser != null) {
            if (currentUser!!.auth_token != null) {
                OloApi.deleteDeliveryAddress(
                    currentUser!!.auth_token,
                    id
                ) { responseObj ->
                    handleCallback(responseObj)
                }
            }
        }
    }

    fun getUserRewards(onComplete: (List<Reward>?) -> Unit) {
        fun handleCallback(response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                val gson = Gson()
                val rewardsProgramsType: Type = object : TypeToken<RewardsWrapper>() {}.type
                val rewardsWrapper: RewardsWrapper = gson.fromJson(response.data, rewardsProgramsType)
                // Rewards always complete with a list, empty when signed out, when there is no
                // data, or when the rewards field is absent. Challenges, programs and
                // subscriptions complete with null in those cases.
                if (rewardsWrapper.rewards != null) {
                    onComplete(rewardsWrapper.rewards!!)
                } else {
                    onComplete(emptyList())
                }
            } else {
                onComplete(emptyList())
            }
        }

        val authToken = getSharedPreferenceVal("auth_token")
        // Only a null token skips the request. An empty string is still sent.
        if (authToken != null) {
            PiadaApi.getUserRewards(authToken) { responseObj ->
                handleCallback(responseObj)
            }
        } else {
            onComplete(emptyList())
        }
    }

    fun getUserChallenges(onComplete: (List<Challenge>?) -> Unit) {
        fun handleCallback(response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                val gson = Gson()
                val challengeType: Type = object : TypeToken<ChallengeWrapper>() {}.type
                val challengeWrapper: ChallengeWrapper = gson.fromJson(response.data, challengeType)
                onComplete(challengeWrapper.challenges)
            } else {
                onComplete(null)
            }
        }

        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null) {
            PiadaApi.getUserChallenges(authToken) { responseObj ->
                handleCallback(responseObj)
            }
        } else {
            onComplete(null)
        }
    }

    fun getUserPrograms(onComplete: (List<UserProgram>?) -> Unit) {
        fun handleCallback(response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                val gson = Gson()
                val programsType: Type = object : TypeToken<ProgramWrapper>() {}.type
                val programWrapper: ProgramWrapper = gson.fromJson(response.data, programsType)
                onComplete(programWrapper.programs)
            } else {
                onComplete(null)
            }
        }

        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null) {
            PiadaApi.getUserPrograms(authToken) { responseObj ->
                handleCallback(responseObj)
            }
        } else {
            onComplete(null)
        }
    }

    // all_subs selects every subscription instead of only the live ones
    fun getUserSubscriptions(all_subs: Boolean = false, onComplete: (List<Subscription>?) -> Unit) {
        fun handleCallback(response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                val gson = Gson()
                val subscriptionWrapperType: Type = object : TypeToken<SubscriptionWrapper>() {}.type
                val subscriptionWrapper: SubscriptionWrapper = gson.fromJson(response.data, subscriptionWrapperType)
                onComplete(subscriptionWrapper.subscriptions)
            } else {
                onComplete(null)
            }
        }

        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null && authToken != "") {
            // all_subs chooses the endpoint. False, the default, asks for live subscriptions only.
            if (all_subs) {
                PiadaApi.getAllUserSubscriptions(authToken) { responseObj ->
                    handleCallback(responseObj)
                }
            } else {
                PiadaApi.getAliveUserSubscriptions(authToken) { responseObj ->
                    handleCallback(responseObj)
                }
            }
        }
    }

    fun deleteUserFavorite(id: String, menuSlug: String, onComplete: (List<Favorite>?) -> Unit, onError: (String) -> Unit) {
        fun handleCallback(response: VolleyResponseObj?) {
            if (response != null && response.data != null) {
                val gson = Gson()
                val listFavoritesType: Type = object : TypeToken<FavoritesWrapper>() {}.type
                val favoritesWrapper: FavoritesWrapper = gson.fromJson(response.data, listFavoritesType)
                onComplete(favoritesWrapper.faves)
            } else {
                onComplete(null)
            }
        }

        if (currentUser != null) {
            if (currentUser!!.auth_token != null) {
                OloApi.deleteFavorite(
                    currentUser!!.auth_token,
                    id,
                    menuSlug
                ) { responseObj ->
                    if (responseObj?.error?.message != null) {
                        onError(responseObj?.error?.message!!)
                    } else {
                        handleCallback(responseObj)
                    }
                }
            }
        }
    }

    fun cancelOrderById(id: String, onComplete: (RecentOrder?) -> Unit, onError: (String) -> Unit) {
        fun handleCallback(response: VolleyResponseObj?) {
            // Here data is checked before the error, so a response carrying both completes rather
            // than failing. claimCatalogReward uses the opposite order.
            if (response != null && response.data != null) {
                onComplete(Gson().fromJson(response.data, RecentOrder::class.java))
            } else if (response?.error?.message != null) {
                onError(response?.error?.message!!)
            } else {
                // Without data or an error message, the caller still gets an error string, so
                // onError always has text to show.
                onError("The order could not be cancelled.")
            }
        }

        val authToken = getSharedPreferenceVal("auth_token")
        if (authToken != null) {
            OloApi.cancelOrderById(id, authToken) { responseObj ->
                handleCallback(responseObj)
            }
        } else {
            // With no stored token, onComplete(null) runs. A null order therefore means no request
            // was sent, not that the cancel failed.
            onComplete(null)
        }
    }
}
