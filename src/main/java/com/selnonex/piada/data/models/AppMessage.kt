/*
 * Holds a message title, its text and a prevent_usage flag.
 */
package com.selnonex.piada.data.models

data class AppMessage(
    val title: String,
    val message: String,
    val prevent_usage: Boolean
)
