package com.selnonex.piada.ui.ordering.bag

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.selnonex.piada.data.models.Reward

import kotlin.Pair

// Each list item pairs a key with the rewards stacked on one card: the first reward is displayed
// and the size of the reward list is shown as the stack count.
// onRedeemReward receives the adapter position of the stack instead of a reward object.
class RewardsListAdapter(private val list: List<Pair<String, List<Reward>>>, private val onRedeemReward: (position: Int) -> Unit) :
    RecyclerView.Adapter<RewardsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardsViewHolder {
        // create a new view
        val inflater = LayoutInflater.from(parent.context)
        return RewardsViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: RewardsViewHolder, position: Int) {
        // get element from your dataset at this position and replace the contents of the view with that element
        val rewardPair = list[position]
        // first() throws if a stack's reward list is empty, so every pair must hold at least one
        // reward. The list size becomes the count the holder uses to draw the stack.
        holder.bind(rewardPair.second.first(), rewardPair.second.size, {
            onRedeemReward(position)
        })
    }

    override fun getItemCount() = list.size
}
