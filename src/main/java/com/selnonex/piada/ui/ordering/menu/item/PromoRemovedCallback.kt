/*
 * Finishes a promo removal from a validation outcome, either revalidating silently and then
 * persisting, or persisting the basket directly.
 */
package com.selnonex.piada.ui.ordering.menu.item

internal class PromoRemovedCallback(
    private val viewModel: BagViewModel
) : (String?) -> Unit {
    override fun invoke(p: String?) {
        // Only the exact string "timeUpdated" takes the revalidation path, while null or any other
        // value persists straight away.
        if (p != null && p == "timeUpdated") {
            viewModel.validateBasketWithCallback(
                silently = true,
                internalValidations = false,
                requireTimeUpdate = false,
                onComplete = RemovePromoPersistHandler(viewModel)
            )
        } else {
            viewModel.dataProviderS.persistBasket(onComplete = RemovePromoBasketOnlyHandler(viewModel))
        }
    }
}
