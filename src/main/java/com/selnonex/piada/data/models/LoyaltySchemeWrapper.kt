/*
 * Wraps a non-null list of loyalty schemes and prints it as that list.
 */
package com.selnonex.piada.data.models

data class LoyaltySchemeWrapper(val schemes : List<LoyaltyScheme>) {
    override fun toString(): String {
        return schemes.toString()
    }
}
