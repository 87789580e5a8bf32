/*
 * Holds a campaign's required start and end dates plus optional reward redemption and expiration
 * dates, and each pretty method formats one of them through prettyDate.
 */
package com.selnonex.piada.data.models

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

data class Campaign(
    val start_date: DateTime,
    val end_date: DateTime,
    val reward_redemption_start_date: DateTime?,
    val reward_redemption_end_date: DateTime?,
    val reward_expiration_date: DateTime?
) {
    fun prettyDate(datetime: DateTime?) : String {
        // Pattern M/d/YY gives unpadded month and day and a two-digit Joda year-of-era, e.g.
        // 3/7/24, while a null date yields an empty string.
        val formatter = DateTimeFormat.forPattern("M/d/YY")
        return if (datetime != null) formatter.print(datetime) else ""
    }
    fun prettyStartDate() : String {
        return prettyDate(start_date)
    }
    fun prettyEndDate() : String {
        return prettyDate(end_date)
    }
    fun prettyRewardRedemptionStartDate() : String {
        return prettyDate(reward_redemption_start_date)
    }
    fun prettyRewardRedemptionEndDate() : String {
        return prettyDate(reward_redemption_end_date)
    }
    fun prettyRewardExpirationDate() : String {
        return prettyDate(reward_expiration_date)
    }
}
