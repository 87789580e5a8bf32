/*
 * Starts the submission chain shown here. On success it validates the basket with the flags false,
 * true, true and passes the result to CheckoutBasketValidationCallback. On failure it calls
 * setLoader with true.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.View
import com.selnonex.piada.TabActivity

internal class CheckoutSubmitOrderValidationCallback(val checkout:Checkout, val view:View):(Boolean)->Unit{
    override fun invoke(success: Boolean) {
        val checkoutBasketValidationCallback = CheckoutBasketValidationCallback(checkout,view)
        if(success)
            checkout.viewModel.validateBasketWithCallback(false, true, true, checkoutBasketValidationCallback)
        else (checkout.activity as TabActivity?)?.setLoader(view, true)
    }
}
