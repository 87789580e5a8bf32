/*
 * Row holder for a reward that looks up its title, expiration and background views once in init,
 * then fills them from a Reward in bind. The expiration line is hidden when there is no date, and
 * the card falls back to a fixed image when there is no reward image.
 */
package com.selnonex.piada.ui.ordering

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.Reward
import com.squareup.picasso.Picasso
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class OrderingRewardsViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
    inflater.inflate(
        R.layout.partial_ordering_reward,
        parent,
        false
    )
) {

    private var mTitleView: TextView? = null
    private var mExpirationView: TextView? = null
    private var mCardBackground: ImageView? = null

    init {
        mTitleView = itemView.findViewById(R.id.list_title)
        mExpirationView = itemView.findViewById(R.id.expiration)
        mCardBackground =itemView.findViewById(R.id.cardBackground)

    }

    fun bind(reward: Reward) {
        // Every occurrence of " Reward" is removed, so "Free Chips Reward" shows as "Free Chips".
        mTitleView?.text = reward.name.replace(" Reward", "")


        if (reward.expires_at != null){
            // expires_at is an ISO timestamp, as the rewards call gives it.
            val dateTime = DateTime.parse(reward.expires_at)

            // The pattern gives a short month name, an unpadded day and a four-digit year, and
            // "Expires" is shown on the line above.
            val formatter = DateTimeFormat.forPattern("MMM d, yyyy")
            val formatted = formatter.print(dateTime)

            mExpirationView?.text = "Expires\n$formatted"
            mExpirationView?.visibility = View.VISIBLE
        }else{
            mExpirationView?.visibility = View.GONE
        }

        if (reward.reward_image != null){
            Picasso.get()
            .load(reward.reward_image?.thumb)
            .placeholder(R.drawable.reward_card_bg)
            .into(mCardBackground)
        }else{
            // Any pending Picasso load is cancelled first, so that an earlier request for a
            // recycled row cannot overwrite the fallback image.
            mCardBackground?.let {
                Picasso.get().cancelRequest(it)
                it.setImageResource(R.drawable.reward_card_bg)
            }
        }
    }
}
