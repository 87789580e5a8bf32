/*
 * Result callback that discards the Boolean it receives and does nothing.
 */
package com.selnonex.piada.ui.ordering

internal object RemoveFavoriteResultIgnored : Function1<Boolean, Unit> {
    override fun invoke(result: Boolean) {
    }

}
