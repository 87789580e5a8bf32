/*
 * Holds one billing account row. The init block looks up the title, amount and remove-button views
 * once, and bind writes an account's text into them.
 */
package com.selnonex.piada.ui.ordering.bag

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.helpers.roundCurrencyToString

class BillingAccountViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_billing_account_row, parent, false)) {
    var mTitleView: TextView? = null
    var mAmountView: TextView? = null
    var mRemovePaymentView: ImageButton? = null

    init {
        mTitleView = itemView.findViewById(R.id.row_text)
        mAmountView = itemView.findViewById(R.id.row_amount)
        // This view is nullable, which is why the adapter reaches it with a safe call.
        mRemovePaymentView = itemView?.findViewById(R.id.remove_payment_btn)
    }

    fun bind(item: BasketBillingAccount) = with(itemView) {
        // The !! makes bind throw if the layout has no row_text or row_amount view.
        mTitleView!!.text = item.prettyAccountDescription()
        // The amount is formatted by roundCurrencyToString and prefixed with "$".
        mAmountView!!.text = "$"+ roundCurrencyToString(item.amount)
    }
}
