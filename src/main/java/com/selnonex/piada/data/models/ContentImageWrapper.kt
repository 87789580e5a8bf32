/*
 * Wraps a nullable list of content images under features.
 */
package com.selnonex.piada.data.models

data class ContentImageWrapper(
    val features: ArrayList<ContentImage>?
)
