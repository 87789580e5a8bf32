/*
 * Fills one upsell card from a MenuItem: the name and a dollar-prefixed cost go into two text
 * views, and the image chosen by getUpsellImage is loaded by Picasso into the background, with a
 * texture placeholder shown while it loads. If that image carries a text color string,
 * rgbStringToColor turns it into a color for both the title and the price.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selnonex.piada.R
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.helpers.rgbStringToColor
import com.squareup.picasso.Picasso

// you provide access to all the views for a data item in a view holder
class UpsellsViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_upsell, parent, false)) {


    private var card: LinearLayout? = null

    // holds the cardview text
    private var mTitleView: TextView? = null
    private var mPriceView: TextView? = null

    // holds the cardview background image
    private var mCardBackground: ImageView

    /**
     * Views are looked up once per holder, so each later bind only changes their content.
     */
    init {
        mTitleView = itemView.findViewById(R.id.list_title)
        mPriceView = itemView.findViewById(R.id.list_price)
        mCardBackground = itemView.findViewById(R.id.cardBackground)
    }

    fun bind(upsell: MenuItem) {
        // Title
        mTitleView?.text = upsell.name

        // Price
        mPriceView?.text = "$" + upsell.cost

        if (upsell.images != null) {
            val image = upsell.getUpsellImage()
            if (image != null) {
                Picasso.get()
                    .load(image.url)
                    .placeholder(R.drawable.background_texture)
                    .into(mCardBackground)

                // Title and price colors change only when the image supplies a text color.
                if (image.text_color != null) {
                    val textColor = rgbStringToColor(image.text_color!!)

                    // Title text color
                    mTitleView?.setTextColor(textColor)

                    // Price text color
                    mPriceView?.setTextColor(textColor)
                }
            }
        }
    }
}
