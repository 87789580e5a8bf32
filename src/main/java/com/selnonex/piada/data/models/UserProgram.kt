/*
 * Holds one program's state as immutable values: tier position and count, point balances and
 * thresholds, an optional catalog, and points due to fall off.
 */
package com.selnonex.piada.data.models

/**
 * Fields typed with a question mark, such as next_tier_points and next_tier_name, may be null, so
 * callers must check them before use.
 */
data class UserProgram(
    val id: String,
    val name: String,
    val description: String?,
    val status: String,
    val tiers_count: Int,
    val tier_index: Int,
    val available_points: Int,
    val next_tier_points: Int?,
    val next_tier_name: String?,
    val tier_points: Int,
    val minimum_points: Int,
    val tier_name: String?,
    val tier_description: String?,
    val catalog: Catalog?,
    val points_falling_off: Int?,
    val points_falling_off_at: String?
)
