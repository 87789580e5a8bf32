/*
 * Binds one row per pair, passing its first reward, the size of its list and a tap callback that
 * reports the adapter position. A row counts as applied when its credential_identifier's string
 * form is in appliedRewards. alphatize is true for every row once any name is present.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.Reward

class ApplyRewardsListAdapter(
    private val list: List<Pair<String, List<Reward>>>,
    private val appliedRewards: List<String>?,
    private val onRedeemReward: (Int) -> Unit
) : RecyclerView.Adapter<RewardsViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RewardsViewHolder {
        return RewardsViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: RewardsViewHolder, position: Int) {
        val reward = list[position]
        val rewards = reward.second
        // Each pair's list must be non-empty, since first() throws otherwise.
        val firstReward = reward.second.first()

        holder.bind(
            reward = firstReward,
            count = rewards.size,
            onUseReward = { onRedeemReward(position) },
            applied = appliedRewards?.contains(firstReward.credential_identifier.toString()) ?: false,
            alphatize = appliedRewards?.isNotEmpty() ?: false
        )
    }

    override fun getItemCount(): Int =
        list.size
}
