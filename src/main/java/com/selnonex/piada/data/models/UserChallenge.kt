/*
 * Records one challenge's awards, fulfillments, and start and earned times, all nullable.
 */
package com.selnonex.piada.data.models

data class UserChallenge(var awards:List<UserChallengeAward>?, var fulfillments:  List<UserChallengeFulfillment>?, var started_at: String?, var earned_at: String?)
