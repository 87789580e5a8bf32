/*
 * Pairs a series and an image string with an optional amount and a mutable selected flag.
 */
package com.selnonex.piada.data.models

data class GiftCardImage(val series: String,
                         val image: String,
                         var amount: Double?,
                         var selected: Boolean)
