/*
 * Used after the basket is validated again because the wanted time was moved. For any non-null
 * result it shows an "Order Not Placed" dialog and calls setLoader with true.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.View
import com.selnonex.piada.TabActivity

internal class CheckoutOrderNotPlacedHandler(val checkout:Checkout, val view: View):(String?)->Unit{
    override fun invoke(res: String?) {
        // A null result shows nothing and leaves the loader unchanged.
        if(res != null) {
            (checkout.activity as TabActivity?)?.popErrorDialog(view, "Order Not Placed", "Your order cannot be ready by the requested time. The time wanted has been updated to the next available time slot.")
            (checkout.activity as TabActivity?)?.setLoader(view, true)
        }
    }
}
