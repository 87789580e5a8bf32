/*
 * Binds a fixed list of restaurants to LocationsViewHolder rows, and the list size is the item
 * count. Each bind wires the order button, the directions button and the whole row to their
 * callbacks with that position's restaurant, then passes the restaurant and login flag to the
 * holder.
 */
package com.selnonex.piada.ui.ordering.locations

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.extensions.setSingleClickListener

class LocationsListAdapter (
    private val list: List<Restaurant>,
    private val userLoggedIn: Boolean,
    val onOrderClickListener: (Restaurant) -> Unit,
    val onDirectionsClickListener: (Restaurant) -> Unit,
    val onFavoriteClickListener: (Restaurant) -> Unit,
    val onItemClickListener: (Restaurant) -> Unit
): RecyclerView.Adapter<LocationsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return LocationsViewHolder(
            inflater,
            parent
        )
    }

    override fun onBindViewHolder(holder: LocationsViewHolder, position: Int) {
        val restaurant = list[position]

        // Listeners are set again on every bind, so a recycled row reports the restaurant it now
        // shows, not one it showed before.
        holder.mOrderView?.setSingleClickListener { onOrderClickListener(restaurant) }
        holder.mDirectionsView?.setSingleClickListener { onDirectionsClickListener(restaurant) }
        holder.itemView?.setSingleClickListener { onItemClickListener(restaurant) }

        restaurant?.let { holder.bind(it, userLoggedIn) }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
