/*
 * Immutable pairing of a field id with its string value.
 */
package com.selnonex.piada.data.models

data class CustomField(val id: String, val value: String)
