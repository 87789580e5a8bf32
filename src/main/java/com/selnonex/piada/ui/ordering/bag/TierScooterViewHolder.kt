package com.selnonex.piada.ui.ordering.bag

import android.graphics.drawable.Drawable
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
    private var mDefaultScooter: Drawable? = null

    init {
        mScooter = itemView.findViewById(R.id.tier_scooter)
        mDefaultScooter = mScooter?.drawable
    }

    /**
     * The filled image is set for true. A false bind restores the drawable the layout defined.
     */
    fun bind(isFilled: Boolean) {
        if (isFilled) {
            mScooter?.setImageResource(R.drawable.scoots_solid)
        } else {
            mScooter?.setImageDrawable(mDefaultScooter)
        }
    }
}
