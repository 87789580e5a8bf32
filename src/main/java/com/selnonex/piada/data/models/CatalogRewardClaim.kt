/*
 * Pairs an integer code with a message string.
 */
package com.selnonex.piada.data.models

data class CatalogRewardClaim(
    val code: Int,
    val message: String
)
