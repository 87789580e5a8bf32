/*
 * Shows a list of gift cards in a RecyclerView by creating one GiftCardViewHolder per row and
 * passing each card to its bind. A tap anywhere on a row reports that row's position to the owner
 * through onSettingsClickListener.
 */
package com.selnonex.piada.ui.wallet

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.extensions.setSingleClickListener

class GiftCardListAdapter(
    private val list: List<GiftCard>,
    val onSettingsClickListener: (Int) -> Unit
) : RecyclerView.Adapter<GiftCardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftCardViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return GiftCardViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: GiftCardViewHolder, position: Int) {
        val gCard: GiftCard = list[position]
        // The callback gets the position captured when the row was bound, not the card, so the
        // caller looks the card up in the same list.
        holder.itemView.setSingleClickListener { onSettingsClickListener(position) }
        holder.bind(gCard)
    }

    override fun getItemCount(): Int = list.size
}
