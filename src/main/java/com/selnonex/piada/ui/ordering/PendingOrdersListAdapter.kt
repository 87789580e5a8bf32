/*
 * Binds a fixed list of RecentOrder items to PendingOrdersViewHolder cards, one card per entry. A
 * tap on a card is forwarded to the supplied callback with that card's order.
 */
package com.selnonex.piada.ui.ordering

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.extensions.setSingleClickListener

class PendingOrdersListAdapter(private val list: List<RecentOrder>, val onClickListener: (RecentOrder) -> Unit) : RecyclerView.Adapter<PendingOrdersViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingOrdersViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return PendingOrdersViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: PendingOrdersViewHolder, position: Int) {
        val recentOrder: RecentOrder = list[position]
        // The listener is set on every bind so that a recycled holder reports the order at its
        // current position, not one it showed earlier.
        holder.itemView.setSingleClickListener { onClickListener(recentOrder) }
        holder.bind(recentOrder)
    }

    override fun getItemCount(): Int = list.size
}
