/*
 * Identifies one challenge fulfillment by a nullable integer id.
 */
package com.selnonex.piada.data.models

data class UserChallengeFulfillment(var id: Int?)
