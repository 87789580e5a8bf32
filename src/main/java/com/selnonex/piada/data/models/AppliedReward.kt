/*
 * Mutable record of an applied reward, holding identifiers, display text and an optional value.
 */
package com.selnonex.piada.data.models

data class AppliedReward (
    var description: String?,
    var imageurl: String?,
    var membershipid: String?,
    var reference: String,
    var rewardid: String?,
    var externalreference: String?,
    val value: Double?,
    var label: String)
{
    override fun toString(): String {
        // Leaves out imageurl, value and label.
        return  "$membershipid $rewardid $reference $externalreference $description"
    }
}
