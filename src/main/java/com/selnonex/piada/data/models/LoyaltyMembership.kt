/*
 * Holds a loyalty membership's balance, description, id and number as strings, which toString
 * prints space-separated.
 */
package com.selnonex.piada.data.models

data class LoyaltyMembership(val balance : String,
                             val description: String,
                             val id: String,
                             val membershipnumber: String) {
    override fun toString(): String {
        return "$balance $description $id $membershipnumber"
    }
}
