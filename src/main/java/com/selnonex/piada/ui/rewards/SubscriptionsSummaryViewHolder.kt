/*
 * Holds one subscriptions summary row, inflated in the constructor. bind fills the title with the
 * subscription and plan names joined by " - ", and fills the validity line from valid_through.
 */
package com.selnonex.piada.ui.rewards

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.Subscription
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class SubscriptionsSummaryViewHolder(inflater: LayoutInflater, parent: ViewGroup)
    : RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_subscriptions_summary_item, parent, false)) {

    private var mTitleView: TextView? = itemView.findViewById(R.id.item_title)
    private var mValidThroughView: TextView? = itemView.findViewById(R.id.item_valid_through)

    fun bind(subscription: Subscription) {
        // populate views
        mTitleView?.text = "${subscription.subscription_name} - ${subscription.plan_name}"

        // A null date clears the text, so a recycled row never keeps a previous subscription's
        // date.
        if (subscription.valid_through != null) {
            // Prints a two-digit month, day and year separated by slashes.
            var formatter = DateTimeFormat.forPattern("MM/dd/yy")
            var valid_through = formatter.print(subscription.valid_through!!)
            mValidThroughView?.text = "Subscription valid through ${valid_through}"
        } else {
            mValidThroughView?.text = ""
        }
    }

}
