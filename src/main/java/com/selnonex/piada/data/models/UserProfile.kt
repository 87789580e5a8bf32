package com.selnonex.piada.data.models

/**
 * The profile block of a user; payment_type names the user's payment method.
 */
data class UserProfile(
    val payment_type: String?
)
