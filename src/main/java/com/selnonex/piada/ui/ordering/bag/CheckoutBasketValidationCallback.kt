/*
 * Handles the basket validation result: "true" waits for pending basket updates and then submits
 * the order, while "timeUpdated" validates the basket again so the user can be told.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.View

internal class CheckoutBasketValidationCallback(val checkout:Checkout, val view:View): (String?) ->Unit{
    override fun invoke(result: String?) {
        if(result == "true")
            checkout.viewModel.waitOnBasketUpdates(CheckoutSubmitOrderBasketCallback(checkout, view))
        else if(result != null && result == "timeUpdated"){
            checkout.viewModel.validateBasketWithCallback(false, false, false, CheckoutOrderNotPlacedHandler(checkout, view))
        }
    }
}
