/*
 * Shows a list of challenges as badges in a RecyclerView, one ChallengesViewHolder per item, and
 * passes the tapped item's position to onClick.
 */
package com.selnonex.piada.ui.rewards

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.Challenge

class ChallengesListAdapter(private val list: List<Challenge>, private val onClick: (Int) -> Unit)
    : RecyclerView.Adapter<ChallengesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChallengesViewHolder {
        return ChallengesViewHolder(LayoutInflater.from(parent.context), parent)
    }

    /**
     * The position is captured when the row is bound, so the list must not change without
     * rebinding, or onClick gets a stale index.
     */
    override fun onBindViewHolder(holder: ChallengesViewHolder, position: Int) = holder.bind(list[position]) {
        onClick.invoke(position)
    }

    override fun getItemCount(): Int = list.size

}
