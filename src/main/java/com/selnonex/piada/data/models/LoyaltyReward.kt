/*
 * Holds one loyalty reward: the membership id it belongs to, its reference, label, type and
 * description, all as strings.
 */
package com.selnonex.piada.data.models

data class LoyaltyReward(val membershipid: String,
                         val reference: String,
                         val label: String,
                         val type: String,
                         val description: String) {
    override fun toString(): String {
        return "$membershipid $reference $label $type $description"
    }
}
