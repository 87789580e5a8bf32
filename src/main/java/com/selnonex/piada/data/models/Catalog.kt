/*
 * A catalog for a program, whose name, description and reward list may be null.
 */
package com.selnonex.piada.data.models

data class Catalog(
    val id: Int,
    val status: String,
    val program_id: Int,
    val name: String?,
    val description: String?,
    val catalog_rewards: List<CatalogReward>?
)
