/*
 * Wraps a possibly null list of rewards; toString prints "null" when the list is absent.
 */
package com.selnonex.piada.data.models

data class LoyaltyRewardWrapper(val rewards : List<LoyaltyReward>?) {
    override fun toString(): String {
        return rewards.toString()
    }
}
