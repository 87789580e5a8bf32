/*
 * Row holder for a favorite order that inflates partial_favorite_order, looks up its child views
 * once in init, and fills them from a Favorite in bind. The adapter reads mReorderView,
 * mFavoriteView and mCardBackground directly to attach its click handlers, which is why those
 * three are public. The title, vendor and button text are set on every bind, but the background is
 * loaded only when the favorite has an image.
 */
package com.selnonex.piada.ui.ordering

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.Favorite
import com.selnonex.piada.helpers.capitalizeWords
import com.squareup.picasso.Picasso

class FavoriteViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
    inflater.inflate(
        R.layout.partial_favorite_order,
        parent,
        false
    )
) {

    private var mTitleView: TextView? = null
    var mReorderView: Button? = null
    var mFavoriteView: ImageView
    var mCardBackground: ImageView
    private var mVendorView: TextView? = null

    init {
        mTitleView = itemView.findViewById(R.id.list_title)
        mReorderView = itemView.findViewById(R.id.reorder_btn)
        mFavoriteView = itemView.findViewById(R.id.favoriteImage)
        mCardBackground =itemView.findViewById(R.id.cardBackground)
        mVendorView = itemView.findViewById(R.id.order_vendor)

    }

    fun bind(favorite: Favorite) {
        mTitleView?.text = favorite.name
        mReorderView?.text = "Re-Order"
        mVendorView?.text = capitalizeWords(favorite.vendorname)
        if (favorite.image != null){
            // Picasso shows the texture placeholder until the download finishes, then puts the
            // loaded image into mCardBackground.
            Picasso.get()
                .load(favorite.image)
                .placeholder(R.drawable.background_texture)
                .into(mCardBackground)
        }
    }
}
