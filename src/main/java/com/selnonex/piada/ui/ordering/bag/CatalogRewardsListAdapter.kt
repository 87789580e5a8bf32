/*
 * Shows catalog rewards in a RecyclerView using RewardsViewHolder. The adapter turns a claim on
 * any row into an onClaimReward call with that row's list index.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.CatalogReward

class CatalogRewardsListAdapter(
        private val list: List<CatalogReward>,
        private val onClaimReward: (Int) -> Unit
): RecyclerView.Adapter<RewardsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardsViewHolder{
        val inflater = LayoutInflater.from(parent.context)
        return RewardsViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: RewardsViewHolder, position: Int) {
        // The lambda captures the position when the row is bound, so the claim reports the index
        // the row had at bind time.
        holder.bind(list[position]) { onClaimReward(position) }
    }

    override fun getItemCount(): Int = list.size
}
