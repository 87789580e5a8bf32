/*
 * Holds one redemption record; all four fields are nullable strings, quantity included.
 */
package com.selnonex.piada.data.models

data class RewardCodeRedemption(
    val id : String?,
    val redeemed_by : String?,
    val reward_type : String?,
    val quantity : String?
)
