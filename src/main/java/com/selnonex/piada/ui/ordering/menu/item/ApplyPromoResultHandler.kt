/*
 * Routes the promo-apply result: "timeUpdated" triggers a silent revalidation that continues in
 * ApplyPromoTimeUpdatedHandler; any other value, null included, persists the basket directly into
 * ApplyPromoBasketHandler.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal class ApplyPromoResultHandler(
    private val model: BagViewModel
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        if(result == "timeUpdated"){
            model.validateBasketWithCallback(silently = true, internalValidations = false, requireTimeUpdate = false, onComplete = ApplyPromoTimeUpdatedHandler(model))
        }else{
            model.dataProviderS.persistBasket(ApplyPromoBasketHandler(model))
        }
    }
}
