/*
 * Inflates one saved-restaurant row and shows the restaurant's nickname; the title view is found
 * once in init and only its text changes on each bind.
 */
package com.selnonex.piada.ui.ordering.locations

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selnonex.piada.R
import com.selnonex.piada.data.models.UserRestaurant

class UserRestaurantViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
  RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_user_restaurant, parent, false)) {
  private var mTitleView: TextView? = null

  init {
    mTitleView = itemView.findViewById(R.id.restaurant_nickname)
  }

  fun bind(location: UserRestaurant) {
    mTitleView?.text = location.nickname
  }
}
