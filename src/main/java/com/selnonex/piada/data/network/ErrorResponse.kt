package com.selnonex.piada.data.network

/**
 * Error Response object from an API call
 */
data class ErrorResponse(
    val code: Int?,
    val message: String?,
    val num: Int?
) {
    /**
     * Prints as "code, message, num"; a null field prints as null.
     */
    override fun toString(): String =
        "$code, $message, $num"
}
