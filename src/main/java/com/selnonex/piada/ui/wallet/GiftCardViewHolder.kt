/*
 * Builds and fills one gift card row: the balance text, the card number with a barcode drawn from
 * it, the background artwork and the auto-reload indicator. Child views are looked up once, when
 * the holder is created. The adapter calls bind on every reuse of the holder, so each value is
 * written from the current card. The barcode size depends on the row's own measured width and the
 * screen density.
 */
package com.selnonex.piada.ui.wallet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.helpers.generateBarcodeBitmap
import com.selnonex.piada.helpers.roundCurrencyToString
import com.squareup.picasso.Picasso

class GiftCardViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_gift_card, parent, false)) {
    private val mTitleView: TextView? = itemView.findViewById(R.id.amount_text)
    var mCardSettingsView: ImageView? = itemView.findViewById(R.id.card_settings_btn)
    private val mCardBackground: ImageView
    private val mCardBarcode: ImageView
    private val mCardNumber: TextView?
    private val mAutoReloadIndicator: LinearLayout?

    init {
        // These fields are non-null, so the layout must contain each of these ids, or creating the
        // holder throws.
        mCardBackground = itemView.findViewById(R.id.cardBackground)
        mCardBarcode = itemView.findViewById(R.id.image_barcode)
        mCardNumber = itemView.findViewById(R.id.giftcard_id_number)
        mAutoReloadIndicator = itemView.findViewById(R.id.auto_reload_indicator)
    }

    fun bind(giftCard: GiftCard) {
        giftCard.apply {
            val context = itemView.context!!
            val barcodeColor = ContextCompat.getColor(context, R.color.darkGrey)
            val barcodeBackgroundColor = ContextCompat.getColor(context, R.color.white)
            val scale = context.resources.displayMetrics.density
            // Measuring with zero specs means an unspecified size, so the width is the row's own
            // preferred width, not the parent's.
            itemView.measure(0, 0)
            val width = itemView.measuredWidth
            // Null fields clear their views, and the indicator is shown again when auto reload
            // is set.
            if (auto_reload == null) {
                mAutoReloadIndicator?.visibility = View.GONE
            } else {
                mAutoReloadIndicator?.visibility = View.VISIBLE
            }
            if (balance != null) {
                mTitleView?.text = "$" + roundCurrencyToString(balance)
            } else {
                mTitleView?.text = ""
            }
            if (card_number != null) {
                mCardNumber?.text = card_number
                // Barcode spans the measured item width and is 80dp tall
                mCardBarcode.setImageBitmap(generateBarcodeBitmap(card_number!!, barcodeColor, barcodeBackgroundColor, width, (80 * scale).toInt()))
            } else {
                mCardNumber?.text = ""
                mCardBarcode.setImageBitmap(null)
            }
            if (image_url != null) {
                // Picasso loads the image in the background and shows blank_card until the image
                // arrives.
                Picasso.get().load(image_url).placeholder(R.drawable.blank_card).into(mCardBackground)
            }
        }
    }
}
