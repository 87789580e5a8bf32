package com.selnonex.piada.ui.ordering

import com.selnonex.piada.data.models.RecentOrder

// function for use when sorting RecentOrder lists by readytime
internal class ReadyTimeComparator(private val viewModel: OrderingViewModel) : Comparator<RecentOrder> {

    override fun compare(o: RecentOrder, o1: RecentOrder): Int {
        // Compares parsed epoch times, so the earliest ready time sorts first.
        return compareValues(viewModel.getEpochTimeFromStr(o.readytime), viewModel.getEpochTimeFromStr(o1.readytime))
    }
}
