/*
 * Holds one reward: name is required, every other field may be null, and reward_image nests a
 * RewardImage.
 */
package com.selnonex.piada.data.models

data class Reward(
    val name : String,
    val expires_at : String?,
    val activates_at : String?,
    val credential_identifier : String?,
    val status : String?,
    val value : String?,
    val terms_and_conditions : String?,
    val description : String?,
    val offer_id : Int?,
    val campaign_id : Int?,
    val reward_image : RewardImage?,
)
