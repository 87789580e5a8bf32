/*
 * Shows one challenge as a clickable badge. A completed challenge gets its full badge image and
 * any other state gets the outline image. When the chosen image is null, which includes a
 * challenge with no badge, a bundled placeholder is shown.
 */
package com.selnonex.piada.ui.rewards

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.Challenge
import com.selnonex.piada.extensions.setSingleClickListener
import com.squareup.picasso.Picasso

class ChallengesViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_challenge_badge, parent, false)) {

    private var mBadgeImage: ImageView? = itemView.findViewById(R.id.badge_image)
    private var mBadge: LinearLayout? = itemView.findViewById(R.id.badge)


    fun bind (challenge: Challenge, onClick: () -> Unit) {
        // Only a result of exactly true selects the full image; anything else falls to the outline
        // image.
        val badgeImage = when (challenge.completed()) {
            true -> challenge.badge()?.image
            else -> challenge.badge()?.outline_image
        }

        if (badgeImage != null) {
            // Picasso fills the view from the image source without blocking the UI thread.
            Picasso.get().load(badgeImage).into(mBadgeImage)
        } else {
            mBadgeImage?.setImageResource(R.drawable.challenge_placeholder)
        }

        // Taps register on the badge container, not only on the image.
        mBadge?.setSingleClickListener { onClick() }
    }

}
