/*
 * Sets the shared recent order's vendor name from the restaurant, then posts the shared order
 * list; ro.element must be non-null when invoked.
 */
package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.Restaurant
import kotlin.jvm.internal.Ref

class RecentOrderVendorNameHandler(
    val ro:Ref.ObjectRef<RecentOrder?>,
    val viewModel:OrderingViewModel,
    val orders:Ref.ObjectRef<List<RecentOrder>?>) : (Restaurant) -> Unit {
    override fun invoke(it: Restaurant) {
        ro.element!!.vendorname = it.name
        viewModel.mRecentOrdersLiveData.postValue(orders.element)
    }
}
