/*
 * Ignores the revalidation result and persists the basket, passing popStack on to
 * ApplyRewardTimeUpdatedBasketHandler.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal class ApplyRewardTimeUpdatedHandler(
    private val model: BagViewModel,
    private val popStack: Boolean

) : (String?) -> Unit {
    override fun invoke(result: String?) {
        model.dataProviderS.persistBasket(ApplyRewardTimeUpdatedBasketHandler(model,popStack))
    }
}
