/*
 * Holds the account state shared by the account screens: the signed-in user, the unread
 * notification count, subscriptions, the basket count, and one-shot events for errors,
 * password-reset requests and sign-out. Each action forwards to DataProviderSingleton and writes
 * the callback result into LiveData, which fragments observe instead of reading return values.
 * Construction loads the stored user and starts a subscriptions fetch. A successful login then
 * goes on to fetch the notification count, and logout clears the user and sets that count to zero.
 */
package com.selnonex.piada.ui.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Subscription
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event

class AccountViewModel(application: Application) : AndroidViewModel(application) {

    private val context = getApplication<Application>().applicationContext
    private val dataProviderS = DataProviderSingleton.getInstance(context)
    var bagQuantity = MutableLiveData<Int>()
    var mNotificationsPrompted = MutableLiveData<Boolean>()
    var mDeviceNeedsRegistered = MutableLiveData<Boolean>()

    var user = MutableLiveData<User>()
    var mUnreadNotifications = MutableLiveData<Int>()
    var mAllUserSubscriptions = MutableLiveData<List<Subscription>>()
    var mErrorTitle = MutableLiveData<String>()
    private val mErrorResponse = MutableLiveData<Event<String>>()
    val errorResponse: LiveData<Event<String>>
        get() = mErrorResponse

    private val mForgotPassworedRequested = MutableLiveData<Event<String>>()
    val forgotPassworedRequested: LiveData<Event<String>>
        get() = mForgotPassworedRequested

    private val mUserSignedOut = MutableLiveData<Event<Boolean>>()
    val userSignedOut: LiveData<Event<Boolean>>
        get() = mUserSignedOut

    init {
        user.value = dataProviderS.getUser()
        mDeviceNeedsRegistered.value = false
        // The subscriptions list arrives through a callback, so postValue is used, which is
        // allowed from any thread. The true argument is passed to the provider as given.
        dataProviderS.getUserSubscriptions(true) {
            mAllUserSubscriptions.postValue(it)
        }
    }

    fun getUser() {
        user.value = dataProviderS.getUser()
    }

    fun login(email: String, password: String) {
        dataProviderS.setUserHasRunBefore()

        // Screens see the login result only through user and the error LiveData. getNotifications
        // runs only after a successful login, so the badge counts the new account's notifications.
        dataProviderS.logIn(email, password,
            onComplete = {
                user.value = it
                getNotifications()
            },
            onError = {
                mErrorTitle.value = "Could not log in"
                if (it == "An unknown error occurred.") {
                    // Only the provider's generic fallback message is replaced with a credentials
                    // hint; any other message is shown unchanged. The title is set first, so an
                    // observer of errorResponse finds the matching title when the event arrives.
                    mErrorResponse.value = Event("Email or password incorrect. Please try again.")
                } else {
                    mErrorResponse.value = Event(it)
                }
            })
    }

    fun forgotPassword(email: String) {
        dataProviderS.forgotPassword(email,
            onComplete = {
                mForgotPassworedRequested.value = Event("Submitted")
            },
            onError = {
                mErrorTitle.value = "Could not submit"
                if (it == "An unknown error occurred.") {
                    // Uses the same mapping as login: only the generic message is swapped for a
                    // friendlier one.
                    mErrorResponse.value = Event("Your request could not be submitted.")
                } else {
                    mErrorResponse.value = Event(it)
                }
            })
    }

    fun logout() {
        // All of these steps wait for the provider to finish signing out. The event lets
        // AccountWelcome leave the account flow, the basket count is read again from the provider,
        // and the null user tells user observers that no one is signed in.
        dataProviderS.logOut {
            mUserSignedOut.value = Event(true)
            bagQuantity.value = dataProviderS.getBasketCount()
            user.value = null
            mUnreadNotifications.postValue(0)
        }
    }

    // Device Notifications
    fun setNotificationsPrompted() {
        dataProviderS.saveNotificationsPrompted()
        mNotificationsPrompted.value = true
    }
    fun setDeviceNeedsRegistered(needed: Boolean) {
        mDeviceNeedsRegistered.postValue(needed)
    }
    fun getNotificationsPrompted() {
        mNotificationsPrompted.value = dataProviderS.getNotificationsPrompted()
    }
    fun setUserNotificationOptIn(optIn: Boolean) {
        dataProviderS.setUserNotificationOptIn(optIn)
    }
    fun registerDeviceToken() {
        // A registration request is made only while the held user has an auth token; otherwise the
        // call does nothing.
        user.value?.let {
            if (it.auth_token != null) {
                dataProviderS.registerDeviceToken(
                    onComplete = {
                    },
                    onError = {

                    }
                )
            }
        }
    }
    fun getNotifications() {
        // Counts notifications whose unread flag is exactly true, so a null flag counts as read:
        // flags [true, null, false] give 1. A null list leaves the count unchanged, and the error
        // callback resets it to 0.
        dataProviderS.getPastaPortalNotifications({ notificationsList ->
            notificationsList?.let {
                val unreadList = it.filter { notification ->
                    notification.unread == true
                }
                if (unreadList.isNotEmpty()) {
                    mUnreadNotifications.postValue(unreadList.size)
                } else {
                    mUnreadNotifications.postValue(0)
                }
            }
        }, {
            mUnreadNotifications.postValue(0)
        })
    }

}
