/*
 * Builds one review row for a basket item, showing quantity and name, price, and optional special
 * instructions and chosen options. Sections with no content are hidden.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.helpers.roundCurrencyToString

class ReviewItemViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_review_item, parent, false)) {

    /**
     * Views are looked up once per holder; because they are nullable, a missing id just skips that
     * part of the bind.
     */
    var mTitleView: TextView? = itemView.findViewById(R.id.item_title)
    var mPriceView: TextView? = itemView.findViewById(R.id.item_price)
    var mChoicesView: TextView? = itemView.findViewById(R.id.item_choices)
    var mModifyView: ImageButton? = itemView.findViewById(R.id.edit_item_btn)
    var mRemoveView: ImageButton? = itemView.findViewById(R.id.remove_item_btn)
    var mSpecialInstructionsView: TextView? = itemView.findViewById(R.id.item_special_instructions)

    fun bind(reviewItem: BasketItem) {

        // The price gets a leading space and dollar sign, so the shown text is " $" plus whatever
        // roundCurrencyToString returns.
        val price = " $" + roundCurrencyToString(reviewItem.totalcost)
        // A quantity of 3 reads "3x Name"; a quantity of 1 or less shows the name alone.
        if (reviewItem.quantity > 1) {
            mTitleView?.text = reviewItem.quantity.toString() + "x " + reviewItem.name
        } else {
            mTitleView?.text = reviewItem.name
        }
        mPriceView?.text = price

        // Special Instructions
        if (reviewItem.specialinstructions != null && reviewItem.specialinstructions != "") {
            mSpecialInstructionsView?.visibility = View.VISIBLE
            mSpecialInstructionsView?.text = reviewItem.specialinstructions
        } else {
            // Both null and empty instructions are hidden, so a recycled row never keeps an
            // earlier item's text visible.
            mSpecialInstructionsView?.visibility = View.GONE
        }

        // Modifiers
        val choices = reviewItem.choices
        if (choices != null && choices.size > 0) {
            // Joined with the default ", " separator, so choices A and B read "A, B".
            val choicesList = choices.joinToString()
            mChoicesView?.text = choicesList
            mChoicesView?.visibility = View.VISIBLE
        } else {
            // Null or empty choices hide the line instead of leaving it blank.
            mChoicesView?.visibility = View.GONE
        }
    }
}
