package com.selnonex.piada.data

import android.app.Activity
import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.models.AppMessage
import com.selnonex.piada.data.models.Campaign
import com.selnonex.piada.data.models.ContentImageWrapper
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.GiftCardAutoReloadPurchase
import com.selnonex.piada.data.models.GiftCardPurchase
import com.selnonex.piada.data.models.GiftCardWrapper
import com.selnonex.piada.data.models.Notification
import com.selnonex.piada.data.models.NotificationWrapper
import com.selnonex.piada.data.models.SavedCreditCard
import com.selnonex.piada.data.models.SavedCreditCardWrapper
import com.selnonex.piada.data.models.VolleyResponseObj
import com.selnonex.piada.helpers.SingletonHolder
import org.joda.time.format.DateTimeFormat

class DataProviderSingleton private constructor(context: Context) {

    fun getSharedPreferenceVal(pref: String): String? {
        // Reads and writes must name the same private preferences file or stored values won't be
        // found. A missing key gives null.
        val preferences = mContext.getSharedPreferences("PIADA", Activity.MODE_PRIVATE)
		return preferences.getString(pref, null)
	}

    fun setSharedPreferenceVal(pref: String, prefValue: String) {
        // apply() updates the in-memory copy at once and writes to disk later, so a read right
        // after this sees the new value.
        mContext.getSharedPreferences("PIADA", Activity.MODE_PRIVATE).edit().putString(pref, prefValue).apply()
	}

    /**
     * This context is used for every preference read and write.
     */
    private var mContext: Context
    init
    {
         mContext = context
    }

    /**
     * A missing or empty token calls onComplete(null) with no request. The handler also passes
     * null when the response has no data, so callers cannot tell the two cases apart.
     */
    fun setNotificationRead(id: Int, onComplete: (List<Notification>?) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.setNotificationRead(id, authToken) { obj ->
                handleSetNotificationRead(onComplete, obj)
            }
        } else {
            onComplete(null)
        }
    }

    fun deleteNotification(id: Int, onComplete: (Boolean?) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.deleteNotification(id, authToken) { obj ->
                handleDeleteNotification(onComplete, obj)
            }
        } else {
            onComplete(null)
        }
    }

    /**
     * Stored as the text "true" because the preferences hold only strings here.
     */
    fun saveNotificationsPrompted() {
        setSharedPreferenceVal("prompted_notifications", "true")
    }

    val notificationsPrompted: Boolean
        get() {
            val notificationPromptedVal = getSharedPreferenceVal("prompted_notifications")
            // An absent key, an empty value or "false" count as not prompted. Any other text, such
            // as "yes", counts as prompted.
            return notificationPromptedVal != null && notificationPromptedVal != "" && notificationPromptedVal != "false"
        }

    /**
     * Without a token, onError runs and no request is sent. This message says "logged in" while
     * the gift card actions say "signed in", so callers matching on text must allow for both.
     */
    fun getUserGiftCards(onComplete: (List<GiftCard>?) -> Unit, onError: (error: String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.getGiftCards(authToken) { obj ->
                handleGetUserGiftCards(onComplete, onError, obj)
            }
        } else {
            onError("You are not logged in.")
        }
    }

    fun addGiftCard(card_number: String, pin: String, onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.addGiftCard(card_number, pin, authToken) { obj ->
                handleAddGiftCard(onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    fun deleteGiftCard(id: Int, onComplete: (Boolean?) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.deleteGiftCard(id, authToken) { obj ->
                handleDeleteGiftCard(onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    /**
     * On success onHeaders runs before onComplete, and only when the response carries headers.
     */
    fun purchaseGiftCard(giftCardPurchase: GiftCardPurchase, onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, onHeaders: (HashMap<Any, Any>?) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.purchaseGiftCard(giftCardPurchase, authToken) { obj ->
                handlePurchaseGiftCard(onHeaders, onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    fun updateGiftCardAutoReload(giftCardId: Int, giftCardAutoReloadPurchase: GiftCardAutoReloadPurchase, onComplete: (GiftCard?) -> Unit, onError: (error: String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.updateGiftCardAutoReload(giftCardId, giftCardAutoReloadPurchase, authToken) { obj ->
                handleUpdateGiftCardAutoReload(onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    fun cancelGiftCardAutoReload(giftCardId: Int, onComplete: (GiftCard?) -> Unit, onError: (error: String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.cancelGiftCardAutoReload(giftCardId, authToken) { obj ->
                handleCancelGiftCardAutoReload(onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    fun addValueToGiftCard(card_number: String, pin: String, onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.addValueToGiftCard(card_number, pin, authToken) { obj ->
                handleAddValueToGiftCard(onComplete, onError, obj)
            }
        } else {
            onError("You are not signed in.")
        }
    }

    fun getUserSavedCreditCards(onComplete: (List<SavedCreditCard>?) -> Unit, onError: (error: String) -> Unit) {
        val authToken = getSharedPreferenceVal("auth_token")

        if (authToken != null && authToken != "") {
            PiadaApi.getSavedCreditCards(authToken) { obj ->
                handleGetUserSavedCreditCards(onComplete, onError, obj)
            }
        } else {
            onError("You are not logged in.")
        }
    }

    fun getGlobalAppMessage(onComplete: (AppMessage) -> Unit, onError: (String) -> Unit) {
        PiadaApi.getGlobalAppMessage { obj ->
            handleGetGlobalAppMessage(onComplete, obj)
        }
    }

    fun getFeatureImage(id: String?, onComplete: (image: ContentImageWrapper) -> Unit, onError: (error: String) -> Unit) {
        PiadaApi.getFeatureImage(id) { obj ->
            handleGetFeatureImage(onComplete, onError, obj)
        }
    }

    fun getHolidayCampaign(onComplete: (holiday: Campaign?) -> Unit, onError: (String) -> Unit) {
        // The pattern has no zone, so Joda parses each boundary in the device's default time zone,
        // and the same text marks a different instant on devices in different zones. Each string
        // is eight date digits, a space, then a 24-hour time.
        val shortDateTimeFormat = DateTimeFormat.forPattern("yyyyMMdd HH:mm")

        val campaignPreAvailabilityStart = shortDateTimeFormat.parseDateTime("20241112 00:00")
        // End bounds are set at 23:59, not at the next day's 00:00, so any time within a day's
        // last minute is already after the end instant.
        val campaignPostAvailabilityEnd = shortDateTimeFormat.parseDateTime("20250107 23:59")

        // The promo window opens at the same instant as the campaign window but closes later than
        // the campaign's post-availability end.
        val promoAvailabilityStart = shortDateTimeFormat.parseDateTime("20241112 00:00")
        val promoAvailabilityEnd = shortDateTimeFormat.parseDateTime("20250131 23:59")

        val extraCheeseFridayAvailabilityEnd = shortDateTimeFormat.parseDateTime("20250630 23:59")

        // onComplete runs at once, before this method returns, with no network call, and onError
        // is never called here.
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

    /**
     * Handlers live on the companion and use only their arguments. The single instance comes from
     * SingletonHolder, built with a Context.
     */
    companion object : SingletonHolder<DataProviderSingleton, Context>(::DataProviderSingleton)
    {
        private fun handleSetNotificationRead(onComplete: (List<Notification>?) -> Unit, obj: VolleyResponseObj?) {
            if (obj?.data != null) {
                // Gson leaves a field absent from the JSON as null, so messages can be null even
                // when data is present.
                val notificationWrapper: NotificationWrapper = Gson().fromJson<NotificationWrapper>(obj.data, object : TypeToken<NotificationWrapper>() { }.type)
                onComplete(notificationWrapper.messages)
            } else {
                onComplete(null)
            }
        }

        private fun handleDeleteNotification(onComplete: (Boolean?) -> Unit, obj: VolleyResponseObj?) {
            // Success needs only non-null data; the body is not parsed.
            if (obj?.data != null) {
                onComplete(true)
            } else {
                onComplete(null)
            }
        }

        private fun handleGetUserGiftCards(onComplete: (List<GiftCard>?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            // Data takes precedence over an error. A server error message takes precedence over
            // the fallback text.
            if (obj?.data != null) {
                val mGiftCards: GiftCardWrapper = Gson().fromJson<GiftCardWrapper>(obj.data, object : TypeToken<GiftCardWrapper>() { }.type)
                onComplete(mGiftCards.gift_cards)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("No gift cards found.")
            }
        }

        private fun handleAddGiftCard(onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val mGiftCard: GiftCard = Gson().fromJson<GiftCard>(obj.data, object : TypeToken<GiftCard>() { }.type)
                onComplete(mGiftCard)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        private fun handleDeleteGiftCard(onComplete: (Boolean?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                onComplete(true)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        private fun handlePurchaseGiftCard(onHeaders: (HashMap<Any, Any>?) -> Unit, onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val mGiftCard: GiftCard = Gson().fromJson<GiftCard>(obj.data, object : TypeToken<GiftCard>() { }.type)
                obj.headers?.let {
                    // Headers arrive as a JSON string and are parsed into a map of Any. Gson turns
                    // numeric JSON values into Double there, so 3 comes out as 3.0.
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

        private fun handleUpdateGiftCardAutoReload(onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val updatedGiftCard: GiftCard = Gson().fromJson<GiftCard>(obj.data, object : TypeToken<GiftCard>() { }.type)
                onComplete(updatedGiftCard)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        private fun handleCancelGiftCardAutoReload(onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val updatedGiftCard: GiftCard = Gson().fromJson<GiftCard>(obj.data, object : TypeToken<GiftCard>() { }.type)
                onComplete(updatedGiftCard)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        private fun handleAddValueToGiftCard(onComplete: (GiftCard?) -> Unit, onError: (String) -> Unit, obj: VolleyResponseObj) {
            if (obj?.data != null) {
                val reloadedGiftCard: GiftCard = Gson().fromJson<GiftCard>(obj.data, object : TypeToken<GiftCard>() { }.type)
                onComplete(reloadedGiftCard)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("Card could not be found.")
            }
        }

        private fun handleGetUserSavedCreditCards(onComplete: (List<SavedCreditCard>?) -> Unit, onError: (error: String) -> Unit, obj: VolleyResponseObj) {
            if(obj?.data != null) {
                // A wrapper with no saved_credit_cards field passes null to onComplete, not an
                // empty list.
                val mSavedCreditCardWrapper: SavedCreditCardWrapper = Gson().fromJson<SavedCreditCardWrapper>(obj.data, object : TypeToken<SavedCreditCardWrapper>() { }.type)
                onComplete(mSavedCreditCardWrapper.saved_credit_cards)
            } else if (obj.error?.message != null) {
                onError(obj.error.message!!)
            } else {
                onError("No saved credit cards found.")
            }
        }

        private fun handleSetBillingAccountAsDefault(obj: VolleyResponseObj?) {}

        private fun handleGetGlobalAppMessage(onComplete: (AppMessage) -> Unit, obj: VolleyResponseObj?) {
            if(obj?.data != null) {
                val mAppMessage: AppMessage = Gson().fromJson<AppMessage>(obj.data, object : TypeToken<AppMessage>() { }.type)
                onComplete(mAppMessage)
            }
        }

        private fun handleGetFeatureImage(onComplete: (image: ContentImageWrapper) -> Unit, onError: (error: String) -> Unit, obj: VolleyResponseObj?) {
            // Any missing data, including a null response, is reported as the generic text
            // "Error".
            if (obj?.data != null) {
                val mFeatureImage: ContentImageWrapper = Gson().fromJson<ContentImageWrapper>(obj.data, object : TypeToken<ContentImageWrapper>() { }.type)
                onComplete(mFeatureImage)
            } else {
                onError("Error")
            }
        }
    }

}
