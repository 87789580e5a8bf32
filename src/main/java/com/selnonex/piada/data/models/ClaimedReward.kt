package com.selnonex.piada.data.models

/**
 * The answer to a catalog reward claim; code is handed to the caller as text.
 */
data class ClaimedReward(
    val code: String?
)
