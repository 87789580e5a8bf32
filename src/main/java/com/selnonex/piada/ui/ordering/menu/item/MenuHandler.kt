/*
 * Wraps a menu callback and forwards each Menu unchanged to onComplete.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.Menu

internal class MenuHandler(
    private val onComplete: (Menu) -> Unit
) : (Menu) -> Unit {
    override fun invoke(it: Menu) {
        onComplete(it)
    }
}
