/*
 * Appends "s" only when count is above 1, so 0, 1 and negative counts leave the word as it is.
 */
package com.selnonex.piada.extensions

fun String.pluralize(count: Int) = if(count > 1) "${this}s" else this
