/*
 * Holds a notification's action, body and target, and every field may be null.
 */
package com.selnonex.piada.data.models

import androidx.annotation.Keep

@Keep
data class NotificationPayload (
    var action: String?,
    var body: String?,
    var target: String?
)
