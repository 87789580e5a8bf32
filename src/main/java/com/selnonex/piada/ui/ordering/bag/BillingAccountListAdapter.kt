/*
 * Shows the basket's billing accounts in a RecyclerView. BillingAccountViewHolder fills in each
 * row's text, and this adapter wires each row's remove button to onClickListener with that row's
 * position.
 */
package com.selnonex.piada.ui.ordering.bag

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.extensions.setSingleClickListener

class BillingAccountListAdapter(
    private val context: Context,
    private val dataSource: List<BasketBillingAccount>,
    val onClickListener: (Int) -> Unit
): RecyclerView.Adapter<BillingAccountViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BillingAccountViewHolder{
        val inflater = LayoutInflater.from(parent.context)
        return BillingAccountViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: BillingAccountViewHolder, position: Int) {
        val account: BasketBillingAccount = dataSource[position]
        // The position is captured when the row is bound, and each bind sets a new listener in
        // place of the old one. If the list changes without a rebind, the reported index can be
        // stale.
        holder.mRemovePaymentView?.setSingleClickListener { onClickListener(position) }
        holder.bind(account)
    }

    override fun getItemCount(): Int = dataSource.size
}
