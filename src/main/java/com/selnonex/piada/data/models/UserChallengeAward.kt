/*
 * Holds one award's earned time plus its image and outline image strings.
 */
package com.selnonex.piada.data.models

data class UserChallengeAward(var earned_at: String?, var image: String?, var outline_image: String?)
