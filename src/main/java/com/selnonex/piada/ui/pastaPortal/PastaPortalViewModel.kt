package com.selnonex.piada.ui.pastaPortal

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Notification
import com.selnonex.piada.data.models.PastaPortalLink
import com.selnonex.piada.data.models.User

class PastaPortalViewModel(application: Application) : AndroidViewModel(application) {

    private val context: Context = getApplication<Application>().applicationContext
    private var dataProviderS = DataProviderSingleton.getInstance(context)

    var mCurrentUser = MutableLiveData<User?>()
    var mLinks = MutableLiveData<List<PastaPortalLink>>()
    var mNotifications = MutableLiveData<MutableList<Notification>>()
    var mUnreadNotifications = MutableLiveData<Int>()

    /******************************** USER *********************************************/
    fun getCurrentUser() {
        val currentUser = dataProviderS.getCurrentUser()
        if (currentUser != null) {
            // Initialize mCurrentUser object with current user
            getNotifications { success ->
                mCurrentUser.value = currentUser
                getLinks()
            }
        } else {

            // Retrieve current user from auth and initialize mCurrentUser object

            dataProviderS.persistUserFromAuth( { user ->
                if (user != null) {
                    getNotifications { success ->
                        mCurrentUser.value = user
                        getLinks()
                    }
                } else {
                    resetData()
                }
            }, {
                resetData()
            })
        }
    }

    fun resetData() {
        mLinks.value = listOf()
        mNotifications.value = ArrayList<Notification>()
    }

    fun getLinks() {
        dataProviderS.getPastaPortalLinks(onComplete = { links ->
            mLinks.value = links

        }, onError =  { message ->

        })
    }

    fun getNotifications(onComplete: (Boolean) -> Unit) {
        dataProviderS.getPastaPortalNotifications(onComplete = { notifications ->

            if (notifications != null) {
                var sortedNotifications = notifications.toMutableList()

                // Sort notifications by 'id', highest first
                if (sortedNotifications.size > 1) {
                    sortedNotifications.sortByDescending {
                        it.id
                    }
                }

                // count unread notifications
                val unreadNotifications = sortedNotifications.filter {
                    (it.unread)
                }
                if (unreadNotifications.count() > 0) {
                    mUnreadNotifications.postValue(unreadNotifications.count())
                } else {
                    mUnreadNotifications.postValue(0)
                }

                mNotifications.value = sortedNotifications
                onComplete(true)
            }
        }, onError = { message ->
            onComplete(false)
        })
    }

    fun markNotificationRead(notification: Notification) {

        var notifications = mNotifications.value
        if (notifications != null) {

            notification.unread = false

            dataProviderS.setNotificationRead(notification.id, onComplete = { updatedNotifications ->
            })

            mNotifications.value = notifications


            // update unreadCount
            val unreadNotifications = notifications.filter {
                (it.unread)
            }
            if (unreadNotifications.count() > 0) {
                mUnreadNotifications.postValue(unreadNotifications.count())
            } else {
                mUnreadNotifications.postValue(0)
            }

        }
    }

    fun setNotificationsRead() {

        // Set all unread notifications as read
        var notifications = mNotifications.value
        if (notifications != null) {
            notifications.forEach {
                if (it.unread) {
                    it.unread = false
                    dataProviderS.setNotificationRead(it.id, onComplete = { updatedNotifications ->
                    })
                }
            }
        }
        val unreadNotifications = notifications?.filter {
            (it.unread)
        }

        if ((unreadNotifications?.count() ?: 0) > 0) {
            mUnreadNotifications.postValue(unreadNotifications?.count() ?: 0)
        } else {
            mUnreadNotifications.postValue(0)
        }
    }

    fun deleteNotification(position: Int) {

        // delete a notification
        var notifications = mNotifications.value
        if (notifications != null) {
            val notification = notifications[position]
            if (notification != null) {
                notifications.removeAt(position)
                mNotifications.value = notifications

                dataProviderS.deleteNotification(notification.id, onComplete = { success ->
                    if (success != true) {
                        notifications.add(position.coerceAtMost(notifications.size), notification)
                        mNotifications.value = notifications
                    }
                    // update unread notifications
                    val unreadNotifications = notifications?.filter {
                        (it.unread)
                    }
                    if ((unreadNotifications?.count() ?: 0) > 0) {
                        mUnreadNotifications.postValue(unreadNotifications?.count() ?: 0)
                    } else {
                        mUnreadNotifications.postValue(0)
                    }
                })
            }
        }
    }

}
