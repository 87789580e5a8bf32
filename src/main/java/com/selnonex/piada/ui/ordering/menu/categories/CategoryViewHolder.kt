/*
 * Holds the views of one category row inflated from R.layout.partial_category and fills them with
 * a category's name and a background image loaded by Picasso.
 */
package com.selnonex.piada.ui.ordering.menu.categories

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.MenuCategory
import com.squareup.picasso.Picasso

class CategoryViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_category, parent, false)) {

    private var mTitleView: TextView? = null
    /**
     * Public so the adapter can attach the row's click handler to it.
     */
    var mCardBackground: ImageView

    init {
        mTitleView = itemView.findViewById(R.id.list_title)
        mCardBackground = itemView.findViewById(R.id.cardBackground)
    }

    fun bind(category: MenuCategory) {
        mTitleView?.text = category.name
        if (category.images != null) {
            val categoryImage = category.getCategoryImage()
            Picasso.get().load(categoryImage)
                .placeholder(R.drawable.background_texture)
                .into(mCardBackground)
        } else {
            // Any pending Picasso request for this recycled view is cancelled before the texture
            // is set, so an image for the row's previous category cannot replace the texture
            // afterwards.
            Picasso.get().cancelRequest(mCardBackground)
            mCardBackground.setImageResource(R.drawable.background_texture)
        }
    }
}
