/*
 * One row per subscription, in list order: getItemCount reports the list's size,
 * onCreateViewHolder builds a holder from the parent's context, and onBindViewHolder hands the
 * subscription at each position to that holder's bind.
 */
package com.selnonex.piada.ui.rewards

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.Subscription

// Binds the user's subscriptions to the summary list on the Rewards screen.
class SubscriptionsSummaryListAdapter(private val list: List<Subscription>)
    : RecyclerView.Adapter<SubscriptionsSummaryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionsSummaryViewHolder {
        return SubscriptionsSummaryViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: SubscriptionsSummaryViewHolder, position: Int) = holder.bind(list[position])

    override fun getItemCount(): Int = list.size
}
