package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

/**
 * Callback for success when adding a menu item.
 */
internal class NestedAddMenuItemSuccessCallback(private val onComplete: (Basket) -> Unit) : (Basket) -> Unit {
    /**
     * Passes the basket straight to onComplete without storing it.
     */
    override fun invoke(it: Basket) {
        onComplete(it)
    }
}
