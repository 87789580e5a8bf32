package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.OrderDetail
import com.selnonex.piada.data.models.RecentOrder
import kotlin.jvm.internal.Ref

/**
 * Keeps today's orders that are not canceled and not in-store, and only those whose details load.
 * index is shared and counts finished orders. It should start at 0 so it reaches orders.size on the
 * last one.
 */
suspend fun checkForPendingOrders(
    orders:List<RecentOrder>?,
    index:Ref.IntRef,
    viewModel:OrderingViewModel,
    onComplete:(List<RecentOrder>)->Unit) {

    val rOrders = mutableListOf<RecentOrder>()

    // With a null or empty list, onComplete is never called.
    if (orders?.size?:0 > 0) {
        for (order in orders!!) {
            if (order.isToday() && order.status != "Canceled" && !order.isInStore()) {
                viewModel.getOrderDetails(order.id) {
                    index.element++;
                    if (it != null) {
                        order.delivery_method = it?.delivery_method
                        rOrders.add(order)
                        // Each detail callback counts its order, so only the last one to finish
                        // sees the full count.
                        if(index.element==orders.size) onComplete(rOrders)
                    }
                    else{
                        if(index.element==orders.size) onComplete(rOrders)
                    }
                }
            } else {
                index.element++;
                if(index.element==orders.size) onComplete( rOrders)
            }
        }
    }
}
