/*
 * Wraps a nullable list of challenges as one object.
 */
package com.selnonex.piada.data.models

data class ChallengeWrapper(
    var challenges: List<Challenge>?
)
