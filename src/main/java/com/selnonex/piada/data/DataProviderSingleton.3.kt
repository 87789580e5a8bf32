package com.selnonex.piada.data

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.models.Favorite
import com.selnonex.piada.data.models.FavoritesWrapper
import com.selnonex.piada.data.models.OrderDetail
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.RecentOrdersWrapper
import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.VolleyResponseObj

/**
 * Holds user, device-token and preference state in one place; the constructor is private, so the
 * only instance is shared.
 */
class DataProviderSingleton private constructor() {
    companion object {
        // Shared singleton instance
        val shared = DataProviderSingleton()
        /**
         * Parses a successful response body as User JSON; on failure it passes the server's
         * message when there is one, else a generic text.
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
    }

    /**
     * Cleared by logOut.
     */
    private var currentUser : User? = null
    /**
     * Null until a Firebase token has been fetched and passed to setDeviceToken;
     * registerDeviceToken uses null to decide whether to fetch first.
     */
    private var currentDeviceToken : String? = null

    // endregion
    // region PiadaPay & Logout

    fun logOut(onComplete : ((Boolean) -> Unit)) {
        // onComplete fires only after the server accepts the logout; with no stored auth token or
        // a failed request it is never called.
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

    fun getUserDismissedPiadaGivesRoundup(onComplete : ((Boolean) -> Unit)) {
        // Only the exact string "true" counts, so an absent key reads as not dismissed.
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

    fun enrollInPiadaGives(onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        persistUserFromAuth({ user ->
            if (user != null) {
                var settings : HashMap<String, Any> = HashMap()
                user.settings?.let {
                    // This assigns the user's own map rather than a copy, so the opt-in flag is
                    // also written into user.settings, and every existing setting is sent along
                    // with the change.
                    settings = it
                    settings["piada_gives_opt_in"] = true
                }  ?: run {
                    settings["piada_gives_opt_in"] = true
                }

                updateUserSettings(settings, { user ->
                    onComplete(true)
                }, { error ->
                    onError(error)
                })
            } else {
                onError("You are not logged in.")
            }
        }, { error ->
            onError(error)
        })
    }

    fun updateLoyaltyOptStatus(optedInToNew : Boolean, onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        persistUserFromAuth({ user ->
            if (user != null) {
                var settings : HashMap<String, Any> = HashMap()
                user.settings?.let {
                    settings = it
                    settings["opt_in_loyalty"] = optedInToNew
                }  ?: run {
                    settings["opt_in_loyalty"] = optedInToNew
                }

                updateUserSettings(settings, { user ->
                    setUserNotificationOptIn(optedInToNew)
                    if (optedInToNew) {
                        // Registration result is ignored; onComplete reports the settings update
                        // alone.
                        registerDeviceToken({ }, { })
                    }
                    onComplete(true)
                }, { error ->
                    onError(error)
                })
            } else {
                onError("You are not logged in.")
            }
        }, { error ->
            onError(error)
        })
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
    fun updateUserSettings(settings: HashMap<String, Any>,onComplete: (User) -> Unit, onError: (String) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            if (token != null && token != "") {
                PiadaApi.updateUserSettings(
                    token,
                    settings
                ) { result ->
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
        // Opting out removes the key instead of storing "false"; readers compare with "true", so
        // absence means opted out.
        if (optedIn) {
            setSharedPreferenceVal("notificationOptedIn", "true")
        } else {
            removeSharedPreferenceVal("notificationOptedIn")
        }
    }

    fun registerDeviceToken(onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        val token: String? = getSharedPreferenceVal("auth_token")
        val didOptIn = getSharedPreferenceVal("notificationOptedIn") == "true"

        // In this branch neither callback fires here; the fetch ends in setDeviceToken, which
        // registers again only if the user is logged in and opted in.
        if (currentDeviceToken == null) {
            // Fetching the token registers it once it arrives
            getDeviceToken()
        } else if (currentDeviceToken != null && token != null && token != "" && didOptIn) {
            PiadaApi.postRegisterDeviceToken(
                currentDeviceToken!!,
                token
            ) { result ->
                result.data?.let {
                    // onComplete fires only when the body is the Boolean true; false or any other
                    // value calls neither callback.
                    val didRegister = it as? Boolean
                    didRegister?.let {
                        if (it) {
                            onComplete(it)
                        }
                    }
                }
            }
        } else {
            // Reached when there is a device token but no non-empty auth token or no opt-in.
            onError("Could not register")
        }
    }

    fun getDeviceToken() {
        // A failed fetch leaves currentDeviceToken null, so the next registerDeviceToken call
        // fetches again.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }

            val token = task.result
            setDeviceToken(token)
        }
    }

    fun setDeviceToken(token: String) {
        val authToken: String? = getSharedPreferenceVal("auth_token")
        val didOptIn = getSharedPreferenceVal("notificationOptedIn") == "true"

        // Stored before registering so the registerDeviceToken call below takes the posting branch
        // instead of fetching the token again.
        this.currentDeviceToken = token

        // propogate to APIs
        OloApi.setDeviceToken(token)
        // Both APIs receive the token even when the user is logged out or not opted in.
        PiadaApi.setDeviceToken(token)

        // Registration needs a non-empty auth token and the stored opt-in.
        if (authToken != null && authToken != "" && didOptIn) {
            registerDeviceToken({ }, { })
        }
    }
    // endregion
    // region momos

    fun resendEmailConfirmation(onComplete: (Boolean) -> Unit, onError: (String) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            if (token != null && token != "") {
                PiadaApi.resendEmailconfirmation(
                        token) { result ->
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
        getSharedPreferenceVal("auth_token")?.let { token ->
           PiadaApi.setGuestArrived(id, token) { result ->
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
        } ?: run {
            // Only a missing auth token reaches this branch; an empty one is still sent to the
            // API.
            onError("You must log in to view previous orders.")
        }
    }

    fun getOrderById(id: String, onComplete: (OrderDetail?) -> Unit, onError: (String) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            PiadaApi.getOrderById(id, token) { result ->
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
        } ?: run {
            onError("You must log in to view previous orders.")
        }
    }

    /**
     * Both a missing login and a failed request report null, so callers cannot tell them apart.
     */
    fun getOrderStatusById(id: String, onComplete: (RecentOrder?) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            OloApi.getOrderStatusById(id, token){ result ->
                result.data?.let {
                    onComplete((Gson()).fromJson<RecentOrder?>(it, RecentOrder::class.java))
                } ?: run {
                    onComplete(null)
                }
            }
        } ?: run {
            onComplete(null)
        }
    }

    /**
     * Null means no auth token or a failed request; Gson leaves orders null if the response lacks
     * that field.
     */
    fun getUserRecentOrders(onComplete: (List<RecentOrder>?) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            PiadaApi.getRecentOrders(token) { result ->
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
        } ?: run {
            onComplete(null)
        }
    }
    // endregion
    // region favorites

    fun createUserFavorite(orderref : String, description: String, onComplete: (List<Favorite>?) -> Unit, onError: (String) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            OloApi.createUserFavorite(token, orderref, description) { result ->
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
        } ?: run {
            // Without an auth token this reports null through onComplete, not onError.
            onComplete(null)
        }
    }

    fun getUserFavorites(onComplete: (List<Favorite>?) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            PiadaApi.getFavorites(token) { result ->
                result.data?.let {
                    val resposne: FavoritesWrapper = (Gson()).fromJson(it, object : TypeToken<FavoritesWrapper>() {}.type)
                    onComplete(resposne.faves)
                } ?: run {
                    onComplete(null)
                }
            }
        } ?: run {
            onComplete(null)
        }
    }

    /**
     * On success the callback receives the favorites list from the response body.
     */
    fun deleteUserFavorite(id : String, onComplete: (List<Favorite>?) -> Unit) {
        getSharedPreferenceVal("auth_token")?.let { token ->
            OloApi.deleteUserFavorite(id, token) { result ->
                result.data?.let {
                    val resposne: FavoritesWrapper = (Gson()).fromJson(it, object : TypeToken<FavoritesWrapper>() {}.type)
                    onComplete(resposne.faves)
                } ?: run {
                    onComplete(null)
                }
            }
        } ?: run {
            onComplete(null)
        }
    }

}
