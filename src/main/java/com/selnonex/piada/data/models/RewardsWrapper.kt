package com.selnonex.piada.data.models

/**
 * RewardsWrapper
 *
 * A wrapper contains a list of Rewards
 *
 * @property rewards List of rewards
 */
data class RewardsWrapper(
    val rewards : List<Reward>?
)
