/*
 * Models a challenge with its awards and per-user progress records, deriving completion and badge.
 */
package com.selnonex.piada.data.models

data class Challenge(
    var name: String,
    var description: String?,
    var disclaimer: String?,
    val challenge_year: String?,
    var progression_based: Boolean,
    var featured: Boolean,
    var sort_priority: Int?,
    var visibility: String?,
    var awards: List<ChallengeAward>?,
    var user_challenges: List<UserChallenge>?,
) {

    /**
     * True once any user challenge has an earned_at; a null list yields false.
     */
    fun completed() = user_challenges?.any { it.earned_at != null } ?: false

    /**
     * First award typed "badge", or null.
     */
    fun badge() = awards?.firstOrNull { it.award_type == "badge" }
}
