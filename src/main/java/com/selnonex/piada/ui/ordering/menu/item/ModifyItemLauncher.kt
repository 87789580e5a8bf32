/*
 * Menu callback that ignores the menu and launches the delayed lookup of the basket item in the
 * view model's scope, so the coroutine is cancelled when the view model is cleared.
 */
package com.selnonex.piada.ui.ordering.menu.item

import androidx.lifecycle.viewModelScope

import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.Menu

import kotlinx.coroutines.launch

internal class ModifyItemLauncher(
    private val model: BagViewModel,
    private val basketItem: BasketItem
) : (Menu) -> Unit {
    override fun invoke(it: Menu) {
        model.viewModelScope.launch {
            modifyItemAfterDelay(model,basketItem)
        }
    }
}
