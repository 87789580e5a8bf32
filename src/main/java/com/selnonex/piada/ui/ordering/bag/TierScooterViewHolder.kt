package com.selnonex.piada.ui.ordering.bag

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.selnonex.piada.R

// you provide access to all the views for a data item in a view holder
class TierScooterViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_tier_scooter, parent, false)) {
    // TODO figure out how not to have to make these nullables with the ?
    private var mScooter: ImageView? = null

    init {
        mScooter = itemView.findViewById(R.id.tier_scooter)
    }

    /**
     * The image is set only for true. A false bind keeps whatever drawable the view already holds.
     */
    fun bind(isFilled: Boolean) {
        if (isFilled) {
            mScooter?.setImageResource(R.drawable.scoots_solid)
        }
    }
}
