package com.selnonex.piada.ui.ordering.bag

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.extensions.setSingleClickListener

class UpsellsListAdapter(private val list: List<MenuItem>, val onAddUpSell: (upsell: MenuItem) -> Unit) :
    RecyclerView.Adapter<UpsellsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpsellsViewHolder {
        // create a new view
        val inflater = LayoutInflater.from(parent.context)
        return UpsellsViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: UpsellsViewHolder, position: Int) {
        // get element from your dataset at this position and replace the contents of the view with that element
        val currentItem = list[position]
        // The listener is set again on every bind so a recycled view reports the item now at this
        // position, not the one it showed before.
        holder.itemView.setSingleClickListener {
            onAddUpSell(currentItem)
        }
        holder.bind(currentItem)
    }

    override fun getItemCount() = list.size
}
