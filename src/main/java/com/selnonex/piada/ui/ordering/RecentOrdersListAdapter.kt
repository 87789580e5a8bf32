/*
 * Binds a fixed list of RecentOrder items to RecentOrdersViewHolder cards and wires three tap
 * targets on each card: favorite toggle, reorder and info. The favorite callback receives only the
 * order's orderref, while reorder and info receive the whole order.
 */
package com.selnonex.piada.ui.ordering

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.extensions.setSingleClickListener

// Adapter function for the recyclerview for recent orders
class RecentOrdersListAdapter(private val list: List<RecentOrder>, val onToggleFavoriteClickListener: (String) -> Unit, val onReorderClickListener: (RecentOrder) -> Unit, 
val onInfoClickListener: (RecentOrder) -> Unit) : RecyclerView.Adapter<RecentOrdersViewHolder>()
{

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentOrdersViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return RecentOrdersViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: RecentOrdersViewHolder, position: Int) {
        val recentOrder: RecentOrder = list[position]

        // Each of these views is nullable on the holder; when one is null the safe call skips it,
        // and that action gets no listener on this card.
        holder.mFavoriteView?.setSingleClickListener { onToggleFavoriteClickListener(recentOrder.orderref) }
        holder.mReorderView?.setSingleClickListener { onReorderClickListener(recentOrder) }
        holder.mInfoView?.setSingleClickListener { onInfoClickListener(recentOrder) }

        holder.bind(recentOrder)
    }

    override fun getItemCount(): Int = list.size
}
