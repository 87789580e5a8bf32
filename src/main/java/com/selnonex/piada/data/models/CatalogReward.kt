/*
 * One reward within a catalog, with its points cost, expiration days, minimum tier id and optional
 * text and image.
 */
package com.selnonex.piada.data.models

data class CatalogReward(
    val id: Int,
    val catalog_id: Int,
    val reward_id: Int,
    val name: String,
    val description: String?,
    val terms_and_conditions: String?,
    val points_cost: Int,
    val reward_expiration_days: Int,
    val minimum_tier_id: Int,
    val reward_image: RewardImage?
)
