/*
 * Pairs a root destination id with a screen id for navigation.
 */
package com.selnonex.piada.data.models

import androidx.annotation.Keep

@Keep
data class NotificationNavObject (
    var root: Int,
    var view: Int
)
