/*
 * Reward counterpart of ApplyPromoResultHandler that passes popStack along: "timeUpdated" leads to
 * a silent revalidation and then ApplyRewardTimeUpdatedHandler, while any other result, null
 * included, persists directly into ApplyRewardBasketHandler.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal class ApplyRewardResultHandler(
    private val model: BagViewModel,
    private val popStack: Boolean
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        if(result == "timeUpdated"){
            model.validateBasketWithCallback(silently = true, internalValidations = false, requireTimeUpdate = false, onComplete = ApplyRewardTimeUpdatedHandler(model, popStack))
        }else{
            model.dataProviderS.persistBasket(ApplyRewardBasketHandler(model, popStack))
        }
    }
}
