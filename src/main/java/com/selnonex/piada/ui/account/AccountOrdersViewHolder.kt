/*
 * Fills one order row with a weekday and short-month date from the ready time, the vendor name,
 * the total on the button and a comma-joined product summary. bind first writes default vendor and
 * button texts, then overwrites them in the isInStore branch, so that branch decides what the row
 * finally shows.
 */
package com.selnonex.piada.ui.account

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.helpers.capitalizeWords
import com.selnonex.piada.helpers.roundCurrencyToString
import com.selnonex.piada.helpers.strToCalendar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AccountOrdersViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder( inflater.inflate(R.layout.partial_account_order, parent, false)){
    private var mDayView: TextView? = itemView.findViewById(R.id.order_day)
    private var mDateView: TextView? = itemView.findViewById(R.id.order_date)
    private var mVendorView: TextView? = itemView.findViewById(R.id.order_vendor)
    var mReorderView: Button? = itemView.findViewById(R.id.reorder_btn)
    private var mProductsView: TextView? = itemView.findViewById(R.id.order_products)
    fun bind(recentOrder: RecentOrder) {
        // strToCalendar parses readytime. The weekday uses the default locale's long name and the
        // month uses the "MMM" pattern, so in an English locale a Friday, 7 June ready time reads
        // "Friday, Jun 7".
        val noDate = strToCalendar(recentOrder.readytime)
        val dayName = noDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        val sdf = SimpleDateFormat("MMM")
        val monthName: String? = sdf.format(noDate.time)

        val dayOfMonth = noDate.get(Calendar.DAY_OF_MONTH)
        mDayView?.text = "$dayName, $monthName $dayOfMonth"
        if(recentOrder.vendorname!=null)
            mVendorView?.text = capitalizeWords(recentOrder.vendorname!!)
        else
            mVendorView?.text = "Piada"
        mReorderView?.text = "Re-Order\n$" + roundCurrencyToString(recentOrder.total)
        var orderStr = getOrderItems(recentOrder)
        mProductsView?.text = orderStr
        //In-Store orders do not support any re-order functionality
        if (recentOrder.isInStore()) {
            if( recentOrder.vendorname != null)
                mVendorView?.text = capitalizeWords(recentOrder.vendorname!!) + " In-store"
            else
                mVendorView?.text = "In-store"

            // The in-store button shows only "$" and the rounded total, without the "Re-Order"
            // line. It is also made not clickable, matching the fragment ignoring taps on these
            // orders.
            mReorderView?.text = "$" + roundCurrencyToString(recentOrder.total)
            mReorderView?.isClickable = false
        } else {
            mReorderView?.isClickable = true

            // In this branch a null vendorname leaves the vendor text empty, replacing the default
            // name set earlier.
            if(recentOrder.vendorname!=null)
                mVendorView?.text = capitalizeWords(recentOrder.vendorname!!)
            else
                mVendorView?.text = ""

            mReorderView?.text = "Re-Order\n$" + roundCurrencyToString(recentOrder.total)
        }
    }
    /**
     * Joins product names with ", " and prefixes quantities above 1. For example, 2 Burrito and 1
     * Salad give "2x Burrito, Salad". Null products give an empty string.
     */
    fun getOrderItems( recentOrder: RecentOrder):String{
        var orderStr = ""
        val products = recentOrder.products
        if(products!=null) {
            products.forEachIndexed { i, product ->
                if (product.quantity > 1)
                    orderStr += product.quantity.toString() + "x "
                orderStr += product.name
                if (i + 1 < products.size)
                    orderStr += ", "
            }
        }
        return orderStr
    }
}
