/*
 * Click callback for a RecentOrder that passes the order's id, orderref and readytime, together
 * with the captured view, inflater and fragment manager, to ordering.renderOrderDetails.
 */
package com.selnonex.piada.ui.ordering

import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentManager
import com.selnonex.piada.data.models.RecentOrder

internal class UpcomingOrderClickListener(private val parentFragmentManager: FragmentManager, private val ordering: Ordering, private val view: View, private val inflater: LayoutInflater):
    Function1<RecentOrder, Unit> {
    override fun invoke(order: RecentOrder) {
        ordering.renderOrderDetails(view, inflater, parentFragmentManager, order.id, order.orderref, order.readytime)
    }
}
