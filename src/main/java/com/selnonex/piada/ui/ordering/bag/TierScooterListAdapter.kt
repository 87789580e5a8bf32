package com.selnonex.piada.ui.ordering.bag

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * There is one item per boolean. True draws a filled scooter, and false leaves the layout's
 * default image.
 */
class TierScooterListAdapter(private val list: List<Boolean>) :
    RecyclerView.Adapter<TierScooterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TierScooterViewHolder {
        // create a new view
        val inflater = LayoutInflater.from(parent.context)
        return TierScooterViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: TierScooterViewHolder, position: Int) {
        // get element from your dataset at this position and replace the contents of the view with that element
        val currentItem = list[position]
        holder.bind(currentItem)
    }

    override fun getItemCount() = list.size
}
