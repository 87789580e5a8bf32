/*
 * Holds one subscription and exposes active_through_date as a Joda DateTime through valid_through.
 */
package com.selnonex.piada.data.models

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

data class Subscription(
    val subscription_name: String,
    val plan_name: String,
    val active_through_date: String
) {
    // Always derived from active_through_date; the stored value is never read
    var valid_through: DateTime? = null
    get() {
        // Parsed again on each read; 2025-06-30 gives midnight of that day in the default zone,
        // and malformed text throws.
        val fmt1: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
        return fmt1.parseDateTime(active_through_date)
    }
    set(valid_through) { field = valid_through }
}
