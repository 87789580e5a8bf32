/*
 * Decides how to edit a basket item once its menu item is found: both are posted to the model,
 * then items with modifiers navigate to the item screen while the others open a modify dialog,
 * each event keyed by productId.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.helpers.Event

internal class ModifyItemMenuHandler(
    private val model: BagViewModel,
    private val basketItem: BasketItem
) : (MenuItem?) -> Unit {
    override fun invoke(it: MenuItem?) {
        it?.let { menuItem ->
            model.mModifyBasketItem.postValue(basketItem)
            model.mModifyMenuItem.postValue(menuItem)
            if (menuItem.hasModifiers()) {
                model.mNavigateToItem.postValue(Event(basketItem.productId))
            } else {
                model.mPromptModifyDialog.postValue(Event(basketItem.productId))
            }
        } ?: run {
            model.mErrorResponse.postValue(Event("Could not modify item."))
        }
    }
}
