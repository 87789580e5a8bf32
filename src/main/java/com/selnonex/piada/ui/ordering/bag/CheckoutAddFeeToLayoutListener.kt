/*
 * Click handler that removes an applied discount by its coupon code, calling removePromo when the
 * type is "coupon" and removeReward for any other type, then calls setLoader with false.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.View
import com.selnonex.piada.TabActivity

internal class CheckoutAddFeeToLayoutListener(val amountObj:Checkout.DiscountObject, val checkout:Checkout, val view:View):(View)->Unit{
    override fun invoke(it: View) {
        if (amountObj.discounttype == "coupon") {
            checkout.viewModel.removePromo(amountObj.couponcode!!)
        } else {
            checkout.viewModel.removeReward(amountObj.couponcode!!)
        }

        (checkout.activity as TabActivity?)?.setLoader(view, false)
    }
}
