/*
 * Adapts a list of PastaPortalLink to LinksViewHolder rows. The list is fixed at construction, so
 * the item count is its size. Binding a row first sets its card click to send that item's url to
 * the constructor's callback, then fills the row's views.
 */
package com.selnonex.piada.ui.pastaPortal

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.PastaPortalLink

// handles the creation (and binding) of the Links RecyclerView in the LinksFragment
class LinksListAdapter(private val list: List<PastaPortalLink>, val onCardClickListener: (String) -> Unit) :
        RecyclerView.Adapter<LinksViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinksViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return LinksViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: LinksViewHolder, position: Int) {
        val item: PastaPortalLink = list[position]
        // The listener is set again on every bind, so a recycled holder always reports its current
        // item. A row with no card view gets no click handling.
        holder.mCardView?.setOnClickListener {
            onCardClickListener(item.url) // On click -> pass url to callback
        }
        holder.bind(item)
    }

    override fun getItemCount(): Int = list.size
}
