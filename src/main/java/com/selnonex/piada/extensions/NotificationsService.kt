/*
 * Handles Firebase Cloud Messaging events by turning data messages that carry a title and message
 * into system notifications and by passing refreshed device tokens to DataProviderSingleton.
 * onMessageReceived reads title, message and msg_type from the data map and hands them to
 * sendNotification. sendNotification picks a large icon through getNotificationLargeIcon, builds a
 * deep-link tap action, and posts the notification with settings chosen by API level. On Android O
 * and later it also registers the notification channel before posting.
 */
package com.selnonex.piada.extensions

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.PRIORITY_HIGH
import androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC
import androidx.core.graphics.drawable.toBitmap
import androidx.navigation.NavDeepLinkBuilder
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.network.VolleyHandleRequest
import com.selnonex.piada.helpers.NotificationsWorker

class NotificationsService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only data payloads are handled, and a payload without both title and message is
        // skipped.
        if (remoteMessage.data.isNotEmpty()){
            val title = remoteMessage.data["title"]
            val message = remoteMessage.data["message"]
            // msg_type is optional; when it is absent, sendNotification gets null and keeps the
            // default large icon.
            val type = remoteMessage.data["msg_type"]
            if (title != null && message != null) {
                sendNotification(title, message, type)
            }
        }
    }


    /**
     * Called when FCM issues a new registration token, which is stored through
     * DataProviderSingleton; any Throwable from that call is caught and dropped, so it does not
     * escape this callback.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        try {
            DataProviderSingleton.getInstance(this)
                .setDeviceToken(token)
        }
        catch (e: Throwable){
        }

    }


    private fun scheduleJob() {
        val work = OneTimeWorkRequest.Builder(NotificationsWorker::class.java).build()
        WorkManager.getInstance().beginWith(work).enqueue()
    }

    /**
     * The icon parameter is a msg_type key, not a resource id. The branches below differ by API
     * level in the context they use and in where lights, sound and vibration are configured.
     */
    fun sendNotification(messageTitle: String, messageBody: String, icon: String?) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Random id in the range 0 until Int.MAX_VALUE (for example, a random value of 0.5 gives
        // 1073741823), so each message gets its own notification instead of replacing the last
        // one; two ids can still collide by chance.
        val id =  (Math.random() * Int.MAX_VALUE).toInt()
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val contx: Context = this
        // Default large icon, replaced below only when the type maps to a drawable that resolves.
        var largeIconBitmap = AppCompatResources.getDrawable(contx, R.drawable.ic_notification_general)!!.toBitmap()

        // For example, type "food" maps to the bowl drawable, while an unlisted type such as
        // "news" maps to null and the default icon stays.
        icon?.let {
            val icon = getNotificationLargeIcon(it)
            icon?.let {
                AppCompatResources.getDrawable(contx, icon)?.let {
                    largeIconBitmap = it.toBitmap()
                }
            }
        }

        // Tapping the notification opens TabActivity on pastaPortalScreen of the pasta_portal
        // navigation graph.
        val pendingIntent =  NavDeepLinkBuilder(contx)
            .setComponentName(TabActivity::class.java)
            .setGraph(R.navigation.pasta_portal)
            .setDestination(R.id.pastaPortalScreen)
            .createPendingIntent()

        //Create the channel & notification specifically for the generated API LEVEL
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // API 23 and below: the builder has no channel, and lights, sound and vibration are
            // set on the notification itself.
            val builder = NotificationCompat.Builder(applicationContext)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_status_bar_scooter)
                .setLargeIcon(largeIconBitmap)
                .setAutoCancel(true)
                .setVisibility(VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setLights(Color.RED, 500, 1200)
                .setSound(defaultSoundUri)
                .setPriority(PRIORITY_HIGH)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(messageBody))

            manager.notify(id, builder.build())

        }
        else if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.N
                ||  Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {

            // API 24 and 25 build from the context stored in VolleyHandleRequest, which must
            // already be set; if it is null, the !! throws.
            val builder = NotificationCompat.Builder(VolleyHandleRequest.context!!)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_status_bar_scooter)
                .setLargeIcon(largeIconBitmap)
                .setAutoCancel(true)
                .setVisibility(VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setLights(Color.RED, 500, 1200)
                .setSound(defaultSoundUri)
                .setPriority(PRIORITY_HIGH)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(messageBody))

            manager.notify(id, builder.build())

        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and up: lights and vibration are set on a high-importance channel, which must
            // exist before notify. The system accepts creating a channel with an existing id, so
            // this runs on every message. Together, the three branches cover every API level.
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(NotificationManager::class.java)
            val notChannel = NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH)
            notChannel.enableLights(true)
            notChannel.lightColor = Color.RED
            notChannel.enableVibration(true)
            notificationManager.createNotificationChannel(notChannel)
            notificationManager.createNotificationChannelGroup(NotificationChannelGroup(
                "PIADA_ONE_GROUP_ID", "PIADA_ONE_GROUP_NAME"))

            val builder = NotificationCompat.Builder(contx)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setContentIntent(pendingIntent)
                .setVisibility(VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_status_bar_scooter)
                .setLargeIcon(largeIconBitmap)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setPriority(PRIORITY_HIGH)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(messageBody))
                .setChannelId(channelId)


            notificationManager.notify(id, builder.build())
        }

    }

    /**
     * Builds a fresh lookup on each call and returns null for any key not listed. "general" maps
     * to the mail drawable, while "promotion" and "marketing" use the general drawable.
     */
    fun getNotificationLargeIcon (icon: String): Int? {
        val map = HashMap<String, Int>()
        map["general"] = R.drawable.ic_notification_mail
        map["rewards"] = R.drawable.ic_notification_reward
        map["promotion"] = R.drawable.ic_notification_general
        map["marketing"] = R.drawable.ic_notification_general
        map["food"] = R.drawable.ic_notification_bowl

        return map[icon]
    }

    private fun handleNow() {
    }

    companion object {
        private const val TAG = ">>FCMsvc>"
    }
}
