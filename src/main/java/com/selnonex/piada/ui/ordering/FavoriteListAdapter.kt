/*
 * Binds a fixed list of Favorite items into FavoriteViewHolder rows and routes taps to two
 * caller-supplied callbacks. The favorite toggle receives the whole item, while reordering
 * receives only the item id.
 */
package com.selnonex.piada.ui.ordering

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.Favorite
import com.selnonex.piada.extensions.setSingleClickListener

class FavoriteListAdapter(private val list: List<Favorite>,
                          val onToggleFavoriteClickListener: (item: Favorite) -> Unit,
                          val onReorderClickListener: (item: String) -> Unit): RecyclerView.Adapter<FavoriteViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return FavoriteViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        val item = this.list[position]

        // Each closure captures the item at this position, and binding runs again whenever a
        // recycled holder is reused for another position.
        holder.mFavoriteView?.setSingleClickListener { _ ->
            onToggleFavoriteClickListener(item)
        }

        holder.mReorderView?.setSingleClickListener { _ ->
            onReorderClickListener(item.id)
        }

        // Tapping the card background triggers the same reorder callback as the Re-Order button.
        holder.mCardBackground?.setSingleClickListener { _ ->
            onReorderClickListener(item.id)
        }

        holder.bind(item)
    }

    override fun getItemCount(): Int = list.size

}
