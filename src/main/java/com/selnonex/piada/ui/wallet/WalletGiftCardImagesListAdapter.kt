package com.selnonex.piada.ui.wallet

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.GiftCardImage

/**
 * The list is indexed directly by position, so its size must not change unless the adapter is
 * notified.
 */
class WalletGiftCardImagesListAdapter (
    private val list: List<GiftCardImage>,
    val onCardClickListener: ((Int) -> Unit)
): RecyclerView.Adapter<WalletGiftCardImagesListViewHolder>() {
    // region RecyclerView Overrides

    // Required method that explains how the ViewHolder object will be structured
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletGiftCardImagesListViewHolder {
        // Inflating from the parent's context lets item views pick up the RecyclerView's theme.
        val inflater = LayoutInflater.from(parent.context)
        return WalletGiftCardImagesListViewHolder(inflater, parent)
    }

    // Required method that passes in each ViewHolder object to be bound by corresponding data
    override fun onBindViewHolder(holder: WalletGiftCardImagesListViewHolder, position: Int) {
        val currentCard: GiftCardImage = list[position]
        // The item click listener is intentionally left empty
        holder.itemView?.setOnClickListener {
        }
        holder.bind(currentCard)
    }

    // Required method that detects the number of items we have
    override fun getItemCount(): Int {
        return list.size
    }

    // endregion
}
