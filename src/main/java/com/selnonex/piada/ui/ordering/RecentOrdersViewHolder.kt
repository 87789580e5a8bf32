/*
 * Inflates a recent-order card and fills it from a RecentOrder. The constructor looks up the
 * card's child views once, and bind then writes a weekday and month-day label from the order's
 * ready time. bind also switches the card between an in-store look and a reorderable look and
 * picks its background image. The reorder, favorite, info and background views are public, so code
 * outside the holder can reach them.
 */
package com.selnonex.piada.ui.ordering

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.helpers.capitalizeWords
import com.selnonex.piada.helpers.roundCurrencyToString
import com.selnonex.piada.helpers.strToCalendar
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RecentOrdersViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_recent_order, parent, false)) {

    /**
     * The nullable views are only touched through safe calls in bind, so a missing view is skipped
     * rather than written to.
     */
    private val mDayView: TextView?
    private val mDateView: TextView?
    private val mVendorView: TextView?
    var mReorderView: Button?
    var mFavoriteView: ImageView
    var mInfoView: ImageView?
    var mCardBackground: ImageView

    init {
        mDayView = itemView.findViewById(R.id.order_day)
        mDateView = itemView.findViewById(R.id.order_date)
        mVendorView = itemView.findViewById(R.id.order_vendor)
        mReorderView = itemView.findViewById(R.id.reorder_btn)
        mFavoriteView = itemView.findViewById(R.id.favoriteImage)
        mCardBackground = itemView.findViewById(R.id.cardBackground)
        mInfoView = itemView.findViewById(R.id.info_btn)
    }

    fun bind(recentOrder: RecentOrder) {

        val orderDate = strToCalendar(recentOrder.readytime)

        // The LONG style gives the full weekday name, so the first line reads like "Tuesday,".
        val dayShort = orderDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        // "MMM" uses the default locale's short month, so with day 5 the second line reads "Mar
        // 5".
        val monthShort = SimpleDateFormat("MMM").format(orderDate.time)
        val day = orderDate.get(Calendar.DAY_OF_MONTH)

        mDayView?.text = "$dayShort,"
        mDateView?.text = "$monthShort $day"

        // In-store orders show the unrounded total on a non-clickable button and hide favorite and
        // info.
        if (recentOrder.isInStore()) {
            mVendorView?.text = recentOrder.vendorname?.let { "${capitalizeWords(it)} In-store" } ?: "In-store"
            mReorderView?.text = "\$${recentOrder.total}"
            mReorderView?.isClickable = false
            mFavoriteView.visibility = View.GONE
            mInfoView?.visibility = View.GONE
        } else {
            // Each field is set again here because recycled holders may still carry the in-store
            // state.
            mReorderView?.isClickable = true
            mFavoriteView.visibility = View.VISIBLE
            mInfoView?.visibility = View.VISIBLE
            mVendorView?.text = recentOrder.vendorname?.let { capitalizeWords(it) } ?: ""
            mReorderView?.text = "Re-Order - \$${roundCurrencyToString(recentOrder.total)}"
        }

        // Without a remote image, the local background is looked up by drawable name, with a
        // different name for in-store orders.
        if(recentOrder.image != null){
            Picasso.get().load(recentOrder.image).placeholder(R.drawable.background_texture).into(mCardBackground)
        } else {
            if(recentOrder.isInStore()) {
                val resId = itemView.context.resources.getIdentifier("order_cell_background", "drawable", itemView.context.packageName)
                mCardBackground.setImageResource(resId)
            }
            else {
                val resId = itemView.context.resources.getIdentifier("background_texture", "drawable", itemView.context.packageName)
                mCardBackground.setImageResource(resId)
            }
        }
    }
}
