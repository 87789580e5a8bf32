package com.selnonex.piada.ui.pastaPortal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.Notification
import com.selnonex.piada.helpers.strToShortDateOrTime
import com.squareup.picasso.Picasso

class NotificationsViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_notification_item, parent, false)) {

    private var mTitleView: TextView? = null
    private var mDateView: TextView? = null
    private var mDescriptionView: TextView? = null
    private var mUnreadIndicator: ImageView? = null
    private var mImage: ImageView? = null

    init {
        mTitleView = itemView.findViewById(R.id.item_title) as TextView?
        mDateView = itemView.findViewById(R.id.item_date) as TextView?
        mDescriptionView = itemView.findViewById(R.id.item_description) as TextView?
        mUnreadIndicator = itemView.findViewById(R.id.notification_unread) as ImageView?
        mImage = itemView.findViewById(R.id.notification_image) as ImageView?
    }

    fun bind(notification: Notification) {

        mTitleView?.text = notification.title
        mDescriptionView?.text = notification.message
        // Both branches set visibility, so a recycled holder never keeps the previous item's
        // indicator state.
        if (notification.unread) mUnreadIndicator?.visibility = View.VISIBLE else mUnreadIndicator?.visibility = View.INVISIBLE

        val formattedDate = strToShortDateOrTime(notification.sent_at)
        mDateView?.text = formattedDate


        // External icons load from icon_url through Picasso; otherwise getInternalIcon supplies a
        // drawable resource id.
        if (notification.isExternalIcon()) {
            Picasso.get().load(notification.icon_url).into(mImage)
        } else {
            val internalIcon = notification.getInternalIcon()
            val drawableResource = itemView.context.getDrawable(internalIcon)
            // Unlike the other views' null-safe calls, this throws if the layout lacks
            // notification_image.
            mImage!!.setImageDrawable(drawableResource)
        }
    }
}
