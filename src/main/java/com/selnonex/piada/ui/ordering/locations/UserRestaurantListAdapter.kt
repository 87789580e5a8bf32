/*
 * Binds a fixed list of the user's saved restaurants to RecyclerView rows built by
 * UserRestaurantViewHolder, and hands the tapped restaurant to the caller's callback.
 */
package com.selnonex.piada.ui.ordering.locations

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.selnonex.piada.data.models.UserRestaurant
import com.selnonex.piada.extensions.setSingleClickListener

class UserRestaurantListAdapter(
  private val list: List<UserRestaurant>,
  val onClickListener: (UserRestaurant) -> Unit
) : RecyclerView.Adapter<UserRestaurantViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserRestaurantViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    return UserRestaurantViewHolder(inflater, parent)
  }

  override fun onBindViewHolder(holder: UserRestaurantViewHolder, position: Int) {
    val location = list[position]
    // Set again on each bind so a recycled holder reports the restaurant at its current position,
    // not an earlier one.
    holder.itemView.setSingleClickListener { onClickListener(location) }
    location?.let { holder.bind(it) }
  }

  override fun getItemCount(): Int = list.size
}
