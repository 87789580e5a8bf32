/*
 * Describes a loyalty scheme with its nested membership; toString prints label before id and the
 * membership through its own toString.
 */
package com.selnonex.piada.data.models

data class LoyaltyScheme(val cancheckbalance: String,
                         val id: String,
                         val label: String,
                         val membership: LoyaltyMembership,
                         val name: String,
                         val provider: String) {
    override fun toString(): String {
        return "$cancheckbalance $label $id $membership $name $provider"
    }
}
