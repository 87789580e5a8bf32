/*
 * Swipe-to-delete handler for the billing account list that asks the view model to remove the
 * account at the swiped row's adapter position.
 */
package com.selnonex.piada.ui.ordering.bag

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.extensions.SwipeToDeleteCallback

class CheckoutBillingAccountSwipeHandler internal constructor(val checkout: Checkout, context: Context): SwipeToDeleteCallback(context) {
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        checkout.viewModel.removeBillingAccount(viewHolder.adapterPosition)
    }
}
