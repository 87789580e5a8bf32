/*
 * Binds recent orders into list rows and gives each row two callbacks. The reorder button hands
 * the row's order to onReorderClickListener, and a tap anywhere on the row hands it to
 * onInfoClickListener.
 */
package com.selnonex.piada.ui.account

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.RecentOrder

class AccountOrdersListAdapter(private val list: List<RecentOrder>,val onReorderClickListener: (RecentOrder)->Unit,val onInfoClickListener:(RecentOrder)->Unit):RecyclerView.Adapter<AccountOrdersViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountOrdersViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return AccountOrdersViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: AccountOrdersViewHolder, position: Int) {
        val recent: RecentOrder = list[position]
        // Listeners are set again on every bind, so a recycled holder always calls back with the
        // order it currently shows.
        holder.mReorderView?.setOnClickListener { onReorderClickListener(recent) }
        holder.itemView.setOnClickListener { onInfoClickListener(recent) }
        holder.bind(recent)
    }

    override fun getItemCount(): Int = list.size

}
