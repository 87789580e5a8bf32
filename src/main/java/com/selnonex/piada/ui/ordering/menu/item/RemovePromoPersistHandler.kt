/*
 * Ignores its result and persists the basket, which RemovePromoBasketHandler then publishes along
 * with a removal message.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal class RemovePromoPersistHandler(
    private val model: BagViewModel
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        model.dataProviderS.persistBasket(RemovePromoBasketHandler(model))
    }
}
