/*
 * Single time string, kept intact through code shrinking by Keep.
 */
package com.selnonex.piada.data.models

import androidx.annotation.Keep

@Keep
class AvailableTime(
    val time: String
)
