/*
 * Binds a list of Reward items into OrderingRewardsViewHolder rows. Tapping anywhere on a row
 * calls onRewardClickListener with that reward's name rather than an id.
 */
package com.selnonex.piada.ui.ordering

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.Reward

class OrderingRewardsListAdapter(private val list: List<Reward>, val onRewardClickListener: (item: String) -> Unit): RecyclerView.Adapter<OrderingRewardsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderingRewardsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return OrderingRewardsViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: OrderingRewardsViewHolder, position: Int) {
        val item = this.list[position]

        // This is set on every bind, and because setOnClickListener replaces the previous
        // listener, a recycled row reports the reward it now shows.
        holder.itemView?.setOnClickListener {
            onRewardClickListener(item.name)
        }

        holder.bind(item)
    }

    override fun getItemCount(): Int = list.size

}
