/*
 * Wraps a list of AvailableTime entries; Keep protects it from shrinking.
 */
package com.selnonex.piada.data.models

import androidx.annotation.Keep

@Keep
class AvailableTimeWrapper(
    val times: List<AvailableTime>
)
