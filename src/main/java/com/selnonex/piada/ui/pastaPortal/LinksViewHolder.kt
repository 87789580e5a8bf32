/*
 * Inflates one link row and looks up its views once, in init, so that bind can reuse them. bind
 * sets the title and description text. It then either loads image_url into the card background
 * with Picasso, showing a texture until the image is ready, or clears the background when there is
 * no URL.
 */
package com.selnonex.piada.ui.pastaPortal

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.PastaPortalLink
import com.squareup.picasso.Picasso

// handles everything needed to create and bind a Link item in the Links RecyclerView
class LinksViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_link_item, parent, false)) {

    // define needed views
    private var mTitleView: TextView?
    private var mDescriptionView: TextView?
    private var mCardBackground: ImageView
    var mCardView: CardView? = null

    // initialize view references
    init {
        this.mTitleView = itemView.findViewById(R.id.list_title)
        this.mDescriptionView = itemView.findViewById(R.id.list_description)
        // The property is non-null, so the inflated layout must contain cardBackground or
        // construction fails.
        this.mCardBackground = itemView.findViewById(R.id.cardBackground)
        this.mCardView = itemView.findViewById(R.id.link_card_view)
    }

    // bind and load data to view
    fun bind(link: PastaPortalLink) {
        this.mTitleView?.text = link.title
        this.mDescriptionView?.text = link.text
        link.image_url?.let {
            Picasso.get().load(it)
                    .placeholder(R.drawable.background_texture)
                    .into(mCardBackground)
        } ?: run {
            // A recycled row may still have a request pending for an earlier item. Cancelling it
            // keeps that image from arriving after the background has been cleared.
            Picasso.get().cancelRequest(mCardBackground)
            mCardBackground.setImageDrawable(null)
        }
    }

}
