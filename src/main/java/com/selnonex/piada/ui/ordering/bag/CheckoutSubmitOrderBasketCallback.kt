/*
 * Runs once basket updates finish. On success it submits the order, with
 * CheckoutNavigateToConfirmation handling the result. On failure it calls setLoader with true.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.View
import com.selnonex.piada.TabActivity

internal class CheckoutSubmitOrderBasketCallback(val checkout:Checkout, val view: View): (Boolean)->Unit{
    override fun invoke(success: Boolean) {
        if (success) {
            checkout.viewModel.submitOrder(CheckoutNavigateToConfirmation(checkout))
        } else{
            (checkout.activity as TabActivity?)?.setLoader(view, true)
        }
    }
}
