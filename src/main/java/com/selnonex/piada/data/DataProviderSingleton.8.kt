package com.selnonex.piada.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.LoyaltyReward
import com.selnonex.piada.data.models.LoyaltyRewardWrapper
import com.selnonex.piada.data.models.LoyaltyScheme
import com.selnonex.piada.data.models.LoyaltySchemeWrapper
import com.selnonex.piada.data.models.Notification
import com.selnonex.piada.data.models.NotificationWrapper
import com.selnonex.piada.data.models.PastaPortalLink
import com.selnonex.piada.data.models.PastaPortalLinkWrapper
import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.VolleyResponseObj

/**
 * This class holds the current basket and user. Every basket change parses the returned basket and
 * rebuilds it through buildBasket.
 */
class DataProviderSingleton {
    private var currentBasket: Basket? = null
    private var currentUser: User? = null

    //Available rewards for the current basket
    fun applyAvailableRewardsForBasket(
        onComplete: (Basket?) -> Unit,
        onError: (String) -> Unit
    ) {
        // The token comes from shared preferences, while the other basket calls use currentUser's
        // token.
        val authToken = getSharedPreferenceVal("auth_token")
        // With no basket or a missing or empty stored token, this returns without calling
        // onComplete or onError.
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
                                    OloApi.applyRewards(
                                        currentBasket!!.id,
                                        loyaltySchemes.first().id!!,
                                        loyaltyRewards.map { it.id!! },
                                        authToken
                                    ) { response ->
                                        if (response.data != null) {
                                            // The parsed basket goes through buildBasket first,
                                            // and the caller receives what buildBasket yields.
                                            val updatedBasket = Gson().fromJson(response.data, Basket::class.java)

                                            buildBasket(updatedBasket, true) {
                                                onComplete(it)
                                            }

                                        } else {
                                            // applyRewards returned no data, so the basket is
                                            // checked for rewards applied anyway. If none stuck,
                                            // the profile's payment type is taken off the basket;
                                            // without a payment type this ends in a generic error.
                                            testAppliedRewardsForBasket {
                                                if (it) { // at least one reward is applied, return to the basket
                                                    // Null here means the caller keeps its current
                                                    // basket, since at least one reward is already
                                                    // applied.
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
                { onError(it) }
            )
        }
    }

    fun removeAppliedReward(
        onComplete: (Boolean?) -> Unit,
        onError: (String) -> Unit
    ) {
        val authToken = currentUser?.auth_token
        // With no current basket neither callback runs. The token may be null and is passed on as
        // is.
        if (currentBasket != null) {
            if (currentBasket?.appliedrewards != null && currentBasket?.appliedrewards!!.isNotEmpty()) {

                //Only the first applied reward is removed
                val reward = currentBasket?.appliedrewards?.first()?.rewardid!!
                // The first applied reward must have a non-null rewardid, or the !! throws before
                // any request is made.
                OloApi.removeAppliedReward(currentBasket!!.id, reward, authToken) {
                    if (it.data != null) {
                        val updatedBasket = Gson().fromJson(it.data, Basket::class.java)

                        buildBasket(updatedBasket, true) {
                            // True is reported once buildBasket finishes; the rebuilt basket
                            // itself is not passed back.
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
        OloApi.getRewardsForBasket(
            bid,
            mid,
            authToken
        ) {
            // Any error message from the API is dropped, and the caller gets a fixed text instead.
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
        OloApi.eligibleLoyaltySchemesForBasket(
            bid,
            authToken
        ) {
            if (it?.data != null) {
                val wrapper = Gson().fromJson(it.data, LoyaltySchemeWrapper::class.java)
                onComplete(wrapper.schemes)
            } else {
                // An empty or failed scheme lookup reports the same message as the reward lookup.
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
            // With no basket the caller gets null, not an error, so null means "nothing changed".
            onComplete(null)
        }
    }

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
                    // A failed removal and a missing basket both give null, so the caller cannot
                    // tell them apart.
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
                    // As with reward codes, failure is reported as a null basket, not through an
                    // error callback.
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

        if (currentBasket != null) {
            // The request uses the given id and amount against the current basket's id.
            OloApi.setDonationAmount(id, amount, currentBasket!!.id) {
                if (it.data != null) {
                    val updatedBasket = Gson().fromJson(it.data, Basket::class.java)

                    buildBasket(updatedBasket, true) {
                        onComplete(it)
                    }

                } else {
                    // Failures come back as a null basket. onError is never called on this path.
                    onComplete(null)
                }
            }
        } else {
            onComplete(null)
        }
    }

    fun removeCustomField(field: String, onComplete: (Basket?) -> Unit) {
        if (currentBasket != null) {
            OloApi.removeCustomField(currentBasket!!.id, field) {
                if (it.data != null) {
                    val updatedBasket = Gson().fromJson(it.data, Basket::class.java)

                    buildBasket(updatedBasket, true) {
                        onComplete(it)
                    }

                } else {
                    // A failed removal leaves the caller's basket as it was and reports null.
                    onComplete(null)
                }
            }
        } else {
            onComplete(null)


        }
    }

    fun getPastaPortalLinks(
        onComplete: (List<PastaPortalLink>?) -> Unit,
        onError: (String) -> Unit
    ) {
        // This is a local handler, so both the success and failure paths reach the outer
        // callbacks.
        fun handleCallback(obj: VolleyResponseObj?) {
            if (obj != null && obj.data != null) {
                val gson = Gson()
                val linkWrapperType =
                    object : TypeToken<PastaPortalLinkWrapper>() {}.type
                // Gson parses through the wrapper's TypeToken, and the result is cast back to
                // PastaPortalLinkWrapper.
                val wrapper = gson.fromJson<Any>(obj.data, linkWrapperType) as PastaPortalLinkWrapper
                onComplete(wrapper.links)
            } else if (obj != null && obj.error != null && obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("No links found")
            }
        }

        val sharedPreferenceVal = getSharedPreferenceVal("auth_token")

        // An empty stored token counts as logged out, the same as a missing one.
        if (sharedPreferenceVal != null && sharedPreferenceVal != "") {
            PiadaApi.getPastaPortalLinks(sharedPreferenceVal) { handleCallback(it) }
        } else {
            onError("You are not logged in.")
        }
    }

    fun getPastaPortalNotifications(
        onComplete: (List<Notification>?) -> Unit,
        onError: (String) -> Unit
    ) {
        // Unlike the links call, every failure here yields a null list and never an error.
        fun handleCallback(obj: VolleyResponseObj?) {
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

        val sharedPreferenceVal = getSharedPreferenceVal("auth_token")

        if (sharedPreferenceVal != null && sharedPreferenceVal != "") {
            PiadaApi.getPastaPortalNotifications(sharedPreferenceVal) { handleCallback(it) }
        } else {
            // A missing login gives null too, so a null result can mean no session as well as no
            // messages.
            onComplete(null)
        }
    }

}
