/*
 * Feeds a fixed list of basket items into a RecyclerView of review rows, each with edit and remove
 * buttons. The item at a position is handed to the matching callback supplied by the caller.
 */
package com.selnonex.piada.ui.ordering.bag

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.BasketItem

class ReviewItemListAdapter(private val context: Context,
    private val dataSource: List<BasketItem>,
    val onItemModifyListener: (BasketItem) -> Unit,
    val onItemRemoveListener: (BasketItem) -> Unit
    ) : RecyclerView.Adapter<ReviewItemViewHolder>() {

    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewItemViewHolder {
        val inflater = LayoutInflater.from(parent.getContext())
        return ReviewItemViewHolder(inflater, parent)
    }

    /**
     * Click listeners are reattached on every bind, so a recycled holder always reports the item
     * now at its position.
     */
    override fun onBindViewHolder(holder: ReviewItemViewHolder, position: Int) {
        val item: BasketItem = dataSource[position]
        holder.mModifyView?.setOnClickListener(View.OnClickListener {
            onItemModifyListener(item)
        })
        holder.mRemoveView?.setOnClickListener(View.OnClickListener {
            onItemRemoveListener(item)
        })
        holder.bind(item)
    }
}
