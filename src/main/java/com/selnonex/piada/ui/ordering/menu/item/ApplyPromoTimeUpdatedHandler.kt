/*
 * Runs after the silent revalidation, ignores its result and persists the basket into
 * ApplyPromoTimeUpdatedBasketHandler.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal class ApplyPromoTimeUpdatedHandler(
    private val model: BagViewModel
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        model.dataProviderS.persistBasket(ApplyPromoTimeUpdatedBasketHandler(model))
    }
}
