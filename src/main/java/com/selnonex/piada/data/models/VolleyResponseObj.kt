/*
 * Carries a network result as nullable raw data text and a nullable ErrorResponse, with headers
 * null unless given.
 */
package com.selnonex.piada.data.models

import com.selnonex.piada.data.network.ErrorResponse

data class VolleyResponseObj(
    val data: String?,
    val error: ErrorResponse?,
    val headers: String? = null
)
