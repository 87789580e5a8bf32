/*
 * Holds two nullable lists of Favorite, one named orders and one named faves.
 */
package com.selnonex.piada.data.models

data class FavoritesWrapper(val orders: List<Favorite>?,
                            val faves: List<Favorite>?)
