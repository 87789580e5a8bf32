/*
 * Waits 50 ms, then looks up the basket item's product by id and hands the result to
 * ModifyItemMenuHandler.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.BasketItem

import kotlinx.coroutines.delay

internal suspend fun modifyItemAfterDelay(
    model: BagViewModel,
    basketItem: BasketItem
) {
    delay(50)
    model.dataProviderS.getMenuItemById(
        basketItem.productId,
        ModifyItemMenuHandler(model, basketItem)
    )
}
