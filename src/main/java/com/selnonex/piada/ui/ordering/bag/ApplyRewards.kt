/*
 * Lets the user pick rewards to redeem against the current bag, and applies or removes them. It
 * takes the activity-scoped BagViewModel, so bag, rewards and user state are shared with other
 * screens of the same activity. onCreateView registers observers and then calls getRewards, and
 * onResume calls getFullUser; their results decide which panel and list are shown. A row tap goes
 * from the adapter callback through applyOrRemoveReward to the view model. Its rewardApplied or
 * errorResponse event then pops back, rebuilds the list or shows an error. setLoader gets false
 * when a request starts and true when its outcome arrives.
 */
package com.selnonex.piada.ui.ordering.bag

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel

class ApplyRewards : Fragment() {
    private lateinit var viewModel: BagViewModel

    /**
     * The view model is fetched here so it exists before onCreateView registers observers on it; a
     * fragment with no activity throws instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            viewModel = ViewModelProviders.of(it).get(BagViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_ordering_apply_rewards, container, false)

        (activity as? TabActivity)?.topBarConfig(
            R.color.white,
            R.color.black,
            R.color.colorPrimaryOrange,
            true,
            false,
            false,
            true,
            null,
            true
        )
        (activity as? TabActivity)?.setLoader(view, false)

        // SETUP OBSERVERS
        viewModel.mRewardsLoaded.observe(viewLifecycleOwner, Observer { loaded ->
            (activity as? TabActivity)?.setLoader(view, loaded)
        })

        // An empty list shows the no-rewards card. A non-empty one rebuilds the list from
        // mRewards.value rather than from the emitted list.
        viewModel.mRewards.observe(viewLifecycleOwner, Observer { rewards ->
            val recyclerRewards: RecyclerView = view.findViewById(R.id.recycler_rewards)
            val noRewardsCard: CardView = view.findViewById(R.id.no_rewards_card)
            if (rewards.size > 0) {
                noRewardsCard.visibility = View.GONE
                recyclerRewards.visibility = View.VISIBLE
                buildRewardsList(view)
            } else {
                noRewardsCard.visibility = View.VISIBLE
                recyclerRewards.visibility = View.GONE
            }
        })

        viewModel.mFullUser.observe(viewLifecycleOwner, Observer {
            // Only an explicit account_confirmed of false shows the confirmation panel; a null
            // user or a null flag shows the rewards.
            it?.let { toggleEmailConfirmation(view, it.account_confirmed == false) } ?: toggleEmailConfirmation(
                view,
                false
            )
        })

        // getContentIfNotHandled yields each event once, so a re-attached observer does not pop or
        // rebuild again. The payload "pop-stack-true" leaves the screen. Any other payload
        // rebuilds the list, so applied markers follow the current mBasket.
        viewModel.rewardApplied.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let { reward ->
                if (reward == "pop-stack-true") {
                    findNavController().popBackStack()
                } else {
                    buildRewardsList(view)
                    (activity as? TabActivity)?.setLoader(view, true)
                }
            }
        })

        viewModel.errorResponse.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let { error ->
                (activity as? TabActivity)?.setLoader(view, true)
                // Falls back to "Error" when no title has been set.
                val title = if (viewModel.mErrorTitle.value != null) viewModel.mErrorTitle.value!! else "Error"
                (activity as? TabActivity)?.popErrorDialog(
                    view,
                    title,
                    error
                )
            }
        })

        viewModel.emailConfirmationSent.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as? TabActivity)?.setLoader(view, true)
                (activity as? TabActivity)?.popSnack("Your email confirmation is being sent now", false)
            }
        })

        // Called after every observer is registered, so the loaded state and the rewards it
        // produces are delivered to them.
        viewModel.getRewards()

        return view
    }

    override fun onResume() {
        (activity as? TabActivity)?.topBarConfig(
            R.color.white,
            R.color.black,
            R.color.colorPrimaryOrange,
            true,
            false,
            false,
            true,
            null,
            true
        )
        // Runs on every resume, so the confirmation panel follows the latest account state.
        viewModel.getFullUser()
        super.onResume()
    }

    fun toggleEmailConfirmation(view: View, confirmationNeeded: Boolean) {
        val rewardsWrapper: LinearLayout = view.findViewById(R.id.rewards_wrapper)
        val confirmationWrapper: LinearLayout = view.findViewById(R.id.confirmation_wrapper)
        val resendConfirmationBtn: AppCompatButton = view.findViewById(R.id.resend_confirmation_btn)

        if (confirmationNeeded) {
            rewardsWrapper.visibility = View.GONE
            confirmationWrapper.visibility = View.VISIBLE
        } else {
            rewardsWrapper.visibility = View.VISIBLE
            confirmationWrapper.visibility = View.GONE
        }

        // Each call replaces the previous listener, so repeated user emissions leave one handler.
        resendConfirmationBtn.setSingleClickListener {
            viewModel.resendEmailConfirmation()
            (activity as? TabActivity)?.setLoader(view, false)
        }
    }

    fun buildRewardsList(view: View) {
        // Each reward becomes its own row, with an empty label and a one-element list, so the
        // adapter shows a count of 1 for every row.
        val rewards = ArrayList<Pair<String, List<Reward>>>()
        viewModel.mRewards.value?.forEach { reward ->
            rewards.add(Pair("", listOf(reward)))
        }

        var discountNames = arrayListOf<String>()
        val basket = viewModel.mBasket.value
        val fundraiserName = context?.resources?.getString(R.string.custom_field_fundraiser_org)

        // Coupon codes take precedence: coupons A and B give ["A","B"]. With no coupons and
        // fundraiser "X", it gives ["X"]. With neither, the list stays empty.
        if (basket?.coupons.orEmpty().isNotEmpty()) {
            discountNames = basket?.coupons?.map {
                it.couponcode
            } as ArrayList<String>
        } else if (!basket?.fundraiserOrg(fundraiserName).isNullOrEmpty()) {
            discountNames.add(basket?.fundraiserOrg(fundraiserName)!!)
        }

        val recycler = view.findViewById<RecyclerView>(R.id.recycler_rewards)

        recycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // A new adapter is built on each rebuild. pos indexes the same rewards list. A reward with
        // a null credential_identifier sends no request.
        recycler.adapter = ApplyRewardsListAdapter(
            rewards,
            discountNames,
            onRedeemReward = { pos ->
                (activity as? TabActivity)?.setLoader(view, false)
                rewards[pos].second.first().credential_identifier?.let {
                    applyOrRemoveReward(view, it)
                }
            }
        )
    }

    fun applyOrRemoveReward(view: View, newReward: String) {
        // With no basket loaded, the tap sends nothing.
        val basket = viewModel.mBasket.value ?: return
        // Works as a toggle. An identifier already among the basket's coupon codes is removed.
        // Otherwise, including when coupons is null, it is applied.
        val existingCoupon = basket.coupons?.map {
            it.couponcode
        }?.contains(newReward) ?: false

        if (existingCoupon) {
            viewModel.removeReward(newReward)
        } else {
            viewModel.applyReward(newReward)
        }
    }


    /**
     * Asks before applying a reward. A null or empty name gives the generic multiple-discounts
     * wording, and any other name is shown as the fundraiser to be removed. Yes applies the
     * reward; Cancel resets the loader.
     */
    fun removeAppliedDiscountDialog(view: View, newReward: String, appliedDiscountName: String?) {
        val builder = AlertDialog.Builder(view.context)
        builder.setMessage(
            if (appliedDiscountName.isNullOrEmpty()) {
                "Applying this reward will remove any other currently applied discounts or rewards. Continue?"
            } else {
                "Applying this reward will remove the '$appliedDiscountName' fundraiser. Continue?"
            }
        ).setCancelable(true)
            .setPositiveButton("Yes") { _, _ ->
                viewModel.applyReward(newReward)
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                (activity as? TabActivity)?.setLoader(view, true)
                dialog.cancel()
            }

        val alert = builder.create()
        alert.setTitle(
            if (appliedDiscountName.isNullOrEmpty()) {
                "Multiple Discounts"
            } else {
                "Remove Fundraiser?"
            }
        )

        alert.show()

        // Styling is done after show(), since the dialog's buttons and title view are only looked
        // up once it is shown; the null-safe calls skip any that are missing.
        alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }
}
