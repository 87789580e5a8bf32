/*
 * Wraps a list of notifications under a single messages field.
 */
package com.selnonex.piada.data.models

import androidx.annotation.Keep

@Keep
data class NotificationWrapper (
    var messages: List<Notification>
)
