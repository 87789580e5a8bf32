/*
 * Holds one notification and maps its icon and payload to local resources. getInternalIcon picks a
 * drawable by trying icon first, then message_type, then falling back to the general mail icon.
 * getAppViewLink turns a payload whose action is "app-view" into a NotificationNavObject holding a
 * root id and a screen id.
 */
package com.selnonex.piada.data.models

import androidx.annotation.Keep
import com.selnonex.piada.R

@Keep
data class Notification (
        val id: Int,
        val title: String,
        val message: String,
        val message_type: String?,
        var icon: String?,
        var icon_url: String?,      // Icon URL or null
        val sent_at: String,
        var unread: Boolean,
        var payload: NotificationPayload?,
) {

    /**
     * True whenever icon_url is set, even if icon also names a local drawable key.
     */
    fun isExternalIcon(): Boolean  {
        return icon_url != null
    }

    fun getInternalIcon(): Int {
        val iconMap = HashMap<String, Int>()
        iconMap["general"] = R.drawable.ic_notification_mail
        iconMap["rewards"] = R.drawable.ic_notification_reward
        iconMap["promotion"] = R.drawable.ic_notification_general
        iconMap["marketing"] = R.drawable.ic_notification_general
        iconMap["food"] = R.drawable.ic_notification_bowl

        // Example: icon "rewards" gives the reward drawable, while a null or unknown icon falls
        // through to message_type.
        var iconIndex:Int? = icon?.let { iconMap[it] }
        if( iconIndex != null ) {
            return iconIndex
        }
        iconIndex = message_type?.let { iconMap[it] }
        if( iconIndex != null ) {
            return iconIndex
        }
        // getValue cannot throw here because "general" is always put into the map above.
        return iconMap.getValue("general")
    }

    /*
        Convenience method to parse the data returned within the payload
    */
    fun getAppViewLink(): NotificationNavObject? {
        // Set up native app view details
        val targetMap = HashMap<String, NotificationNavObject?>()
        // "home" and "ordering" lead to the same root and screen.
        targetMap["home"] = NotificationNavObject(R.id.ordering, R.id.orderingScreen)
        targetMap["ordering"] = NotificationNavObject(R.id.ordering, R.id.orderingScreen)
        targetMap["wallet"] = NotificationNavObject(R.id.wallet, R.id.walletScreen)
        targetMap["rewards"] = NotificationNavObject(R.id.rewards, R.id.rewardsScreen)
        targetMap["pastaportal"] = NotificationNavObject(R.id.pastaPortal, R.id.pastaPortalScreen)
        targetMap["account"] = NotificationNavObject(R.id.account, R.id.accountScreen)
        // Any other action, a null target or a target missing from the map yields null.
        payload?.let { payload ->
            if ( payload.action == "app-view") {
                payload.target?.let { target ->
                    return target.let { targetMap[it] }
                }
            }
        }
        return null
    }
}
