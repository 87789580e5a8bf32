package com.selnonex.piada.ui.ordering.bag

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.CatalogReward
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.extensions.setSingleClickListener
import com.squareup.picasso.Picasso

import org.joda.time.format.DateTimeFormat

// you provide access to all the views for a data item in a view holder
class RewardsViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.partial_bag_reward, parent, false)) {

    // TODO figure out how not to have to make these nullables with the ?
    private var mTitleView: TextView? = null
    private var mExpirationView: TextView? = null
    private var mCardBackground: ImageView? = null
    private var mCardItemImage: ImageView? = null
    private var mPointsCost: TextView? = null
    private var mPointsCostWrapper: LinearLayout? = null
    private var mUseRewardBtn: AppCompatButton? = null
    private var mStackCount: TextView? = null
    private var mCard3: CardView? = null
    private var mCard2: CardView? = null
    private var mCard1: MaterialCardView? = null
    private var mStackWrapper: LinearLayout? = null
    /**
     * Converts dp to px for the sizes below. For example, at density 2.0, 12 dp becomes 24 px.
     */
    private val pixelDensity = itemView.context.resources.displayMetrics.density
    private var layoutHeight: Int? = null // doing magic pixel stuff

    init {
        mTitleView = itemView.findViewById(R.id.list_title)
        mExpirationView = itemView.findViewById(R.id.expiration)
        mCardBackground = itemView.findViewById(R.id.cardBackground)
        mCardItemImage = itemView.findViewById(R.id.reward_item_image)
        mPointsCost = itemView.findViewById(R.id.reward_points_cost)
        mPointsCostWrapper = itemView.findViewById(R.id.points_cost_wrapper)
        mUseRewardBtn = itemView.findViewById(R.id.use_reward_btn)
        mStackCount = itemView.findViewById(R.id.card_count)
        mCard3 = itemView.findViewById(R.id.card3)
        mCard2 = itemView.findViewById(R.id.card2)
        mCard1 = itemView.findViewById(R.id.card1)
        mStackWrapper = itemView.findViewById(R.id.stack_wrapper_ll)
        // The wrapper's inflated height is read once here, before any bind shrinks it, so repeated
        // binds subtract from the same base instead of compounding. It is null if the wrapper or
        // its params are missing, and the !! in bind would then throw.
        layoutHeight = mStackWrapper?.layoutParams?.height // doing magic pixel stuff
    }

    /**
     * A null applied is treated the same as false, except that alphatize dims the card only when
     * applied is explicitly false.
     */
    fun bind(reward: Reward, count: Int, onUseReward: () -> Unit, applied: Boolean? = null, alphatize: Boolean = false) {
        mTitleView?.text = reward.name

        // set reward expiration-date label
        if (reward.expires_at != null) {
            // parseDateTime throws IllegalArgumentException when expires_at does not match this
            // pattern, which needs six fractional-second digits and a zone offset. Without
            // withOffsetParsed, the instant is shown in the device's default zone as
            // month/day/two-digit year with no leading zeros.
            val formatedExpiration = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ").parseDateTime(reward.expires_at!!).toString(DateTimeFormat.forPattern("M/d/yy"))

            mExpirationView?.text = "Expires ${formatedExpiration}"
            mExpirationView?.visibility = View.VISIBLE
        } else {
            mExpirationView?.visibility = View.GONE
        }

        // Setup reward btn to trigger onUseReward event
        if (mUseRewardBtn != null) {
            mUseRewardBtn?.setSingleClickListener {
                onUseReward()
            }
        }

        // flag for when we are showing the reward card that is being used. Sets the button to "Remove" and shows the points cost "Applied" status label
        if (applied != null && applied == true) {
            // ~~~ Reward is active ~~~
            mUseRewardBtn?.text = "Remove"
            // reward points cost label
            mPointsCost?.text = "Applied"
            mPointsCostWrapper?.visibility = View.VISIBLE
            mCard1?.alpha = 1F
            // A 4 dp stroke marks the applied card. At density 2.0 this is 8 px.
            mCard1?.strokeWidth =
                (4 * pixelDensity).toInt() // doing magic pixel stuff
        } else {
            // ~~~ Reward is NOT active ~~~
            // remove or tap to use
            mUseRewardBtn?.text = "Tap to use"
            // reward points cost label
            mPointsCostWrapper?.visibility = View.GONE
            // Zero at any density removes the stroke.
            mCard1?.strokeWidth =
                (0 * pixelDensity).toInt() // doing magic pixel stuff
        }

        // TODO: This could be done better
        if (alphatize && applied != null && applied == false) {
            mCard1?.alpha = .80F
        }

        if (reward.reward_image != null) {
            Picasso.get()
                .load(reward.reward_image!!.thumb)
                .into(mCardItemImage)
        }

        // A count of 2 shows card2 behind the front card, and 3 or more also shows card3. The
        // number itself is shown only when there is more than one reward.
        if (count > 1) {
            // has multiple rewards
            mStackCount?.text = count.toString()
            mStackCount?.visibility = View.VISIBLE
            mCard2?.visibility = View.VISIBLE
            if (count > 2) {
                // has more than 2 rewards
                mCard3?.visibility = View.VISIBLE
            } else {
                mCard3?.visibility = View.GONE
            }
        } else {
            // only 1 reward item
            mStackCount?.visibility = View.GONE
            mCard2?.visibility = View.GONE
            mCard3?.visibility = View.GONE
            // Add some space so the card 'stack' doesn't look broken.
            val cardLayoutParams = mCard1?.layoutParams as ViewGroup.MarginLayoutParams
            cardLayoutParams.marginEnd =
                (12 * pixelDensity).toInt()
            cardLayoutParams.topMargin =
                (12 * pixelDensity).toInt() // doing magic pixel stuff
            // The params are reassigned so the changed margins go through a new layout pass.
            mCard1?.layoutParams = cardLayoutParams

            // update the height with new item view height
            var stackWrapper = mStackWrapper?.layoutParams
            // For example, at density 2.0 a 200 px wrapper becomes 200 - 36 = 164 px.
            stackWrapper?.height =
                (layoutHeight!! - 18 * pixelDensity).toInt() // doing magic pixel stuff
            mStackWrapper?.layoutParams = stackWrapper
        }

        // TODO: update card color
    }

    /**
     * Overloaded function for binding redeem points rewards
     */
    fun bind(reward: CatalogReward, onClaimReward: () -> Unit) {

        // Catalog rewards never stack, so they always get the single-card margins and shrunk
        // wrapper.
        mTitleView?.text = reward.name
        // set reward points cost
        mPointsCostWrapper?.visibility = View.VISIBLE
        // For example, a points_cost of 150 shows as "150 PTS".
        mPointsCost?.text = "${reward.points_cost} PTS"
        // button label
        mUseRewardBtn?.text = "Claim"

        // Setup reward btn to trigger onClaimReward event
        if (mUseRewardBtn != null) {
            mUseRewardBtn?.setSingleClickListener {
                onClaimReward()
            }
        }

        // set reward image
        if (reward.reward_image != null) {
            Picasso.get()
                .load(reward.reward_image!!.thumb)
                .into(mCardItemImage)
        }

        // No stacking of items. All items are individual
        // Add some space so the card 'stack' doesn't look broken.
        val cardLayoutParams = mCard1?.layoutParams as ViewGroup.MarginLayoutParams
        cardLayoutParams.marginEnd =
            (12 * pixelDensity).toInt()
        cardLayoutParams.topMargin =
            (12 * pixelDensity).toInt() // doing magic pixel stuff
        mCard1?.layoutParams = cardLayoutParams
        val stackWrapper = mStackWrapper?.layoutParams
        stackWrapper?.height =
            (layoutHeight!! - 18 * pixelDensity).toInt() // doing magic pixel stuff
        mStackWrapper?.layoutParams = stackWrapper

        // TODO: update card color
    }
}
