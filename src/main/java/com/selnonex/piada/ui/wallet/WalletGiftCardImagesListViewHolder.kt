package com.selnonex.piada.ui.wallet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.GiftCardImage
import java.text.DecimalFormat

// Gets reference to each field within a list item and pass the list of ways to reference individual items of the existing data structure
class WalletGiftCardImagesListViewHolder(inflater: LayoutInflater, parent: ViewGroup):
    RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_wallet_giftcard_image, parent, false)) {

    private var mAmount: TextView? = null
    private var mCardBackground: ImageView? = null

    init {
        // Set up references to our views
        mAmount = itemView.findViewById(R.id.amount_text)
        mCardBackground = itemView.findViewById(R.id.cardBackground)
    }

    // Updates the UI elements with the data from the given card
    fun bind(card: GiftCardImage) {
        // '##.##' keeps at most two decimals and drops trailing zeros: 25.0 shows as "$25" and
        // 12.5 as "$12.5".
        val formatter = DecimalFormat("##.##")
        card.amount?.let {
            // Zero and negative amounts hide the label, the same as a null amount.
            if ((it > 0.00)) {
                mAmount?.text = "$${formatter.format(it)}"
                mAmount?.visibility = View.VISIBLE
            } else {
                mAmount?.visibility = View.GONE
            }
        } ?: run {
            mAmount?.visibility = View.GONE
        }

        card.image?.let {
            val resourceManager = itemView.context.resources
            // getIdentifier returns 0 when no drawable has this name.
            val resourceID = resourceManager.getIdentifier(it, "drawable", itemView.context.packageName)
            mCardBackground?.setImageResource(resourceID)
        } ?: run {
            mCardBackground?.setImageDrawable(null)
        }
    }
}
