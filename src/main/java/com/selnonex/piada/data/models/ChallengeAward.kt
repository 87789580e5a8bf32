/*
 * Describes one award of a challenge; every field may be null.
 */
package com.selnonex.piada.data.models

data class ChallengeAward(
    var award_type: String?,
    var image: String?,
    var outline_image: String?,
    var name: String?
)
