/*
 * Shows the user's earned rewards and the points catalog in two RecyclerViews, driven by LiveData
 * in an activity-scoped RewardsViewModel that must be obtained in onCreate before onCreateView
 * observes it. Each rewards or catalog emission rebuilds the matching list, and an item tap opens
 * a RewardDetails dialog filled from the ViewModel's current value at the tapped position. A
 * shortcut button opens ClaimRewardCode, and a claimed-code event shows a green snackbar. After a
 * catalog claim that reports success under "reward_claim", the rewards and programs are fetched
 * again.
 */
package com.selnonex.piada.ui.rewards

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.selnonex.piada.R
import com.selnonex.piada.data.models.CatalogReward
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.ui.ordering.bag.CatalogRewardsListAdapter
import com.selnonex.piada.ui.ordering.bag.RewardsListAdapter

class RewardsTabFragment : Fragment() {
    private lateinit var viewModel: RewardsViewModel
    var DISMISS_DIALOG_CODE : Int = 4578
    var REWARD_CLAIM_SUCCESS : Int = 4600

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the activity hands every fragment that asks with the same activity the same
        // ViewModel instance; a fragment with no activity throws here instead of failing later.
        viewModel = activity?.let {
            ViewModelProviders.of(it).get(RewardsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_rewards_tab, container, false)
        val context = requireContext()

        // Observe Rewards
        viewModel.mUserRewardsGrouped.observe(viewLifecycleOwner, { rewardsGrouped ->

            var noRewardsCard = view.findViewById<CardView>(R.id.no_rewards_card)
            var recyclerRewards = view.findViewById<RecyclerView>(R.id.recycler_rewards)

            // Each emission switches between the empty-state card and the list, so going from 2
            // groups to 0 hides the list and shows the card; only a non-empty value builds a new
            // adapter.
            if (rewardsGrouped.size > 0) {
                noRewardsCard.visibility = View.GONE
                recyclerRewards.visibility = View.VISIBLE
                buildRewardsList(view, rewardsGrouped)
            } else {
                noRewardsCard.visibility = View.VISIBLE
                recyclerRewards.visibility = View.GONE
            }

        })

        // Observe UNCLAIMED Rewards Catalog
        viewModel.mUserPiadaPointsCatalog.observe(viewLifecycleOwner, { catalog ->
            if (catalog != null) {
                // A null catalog is skipped, so the last built catalog list stays on screen.
                var catalogRewards = catalog.catalog_rewards as List<CatalogReward>
                buildRewardsCatalog(view, catalogRewards)
            }

        })

        // Observe claimed reward codes
        viewModel.rewardCodeClaimed.observe(viewLifecycleOwner) { event ->
            val claimedRewardsResponse = event.getContentIfNotHandled()

            // The snackbar appears only when the event yields content; a null result does nothing.
            if (claimedRewardsResponse != null) {
                popRewardClaimed(view)
            }

        }

        // Handle Claim Reward Code Shortcut
        var claimRewardButton = view.findViewById(R.id.claim_reward_code_button) as View
        // The parent fragment manager hosts the dialog, the same one the tap handlers below use.
        claimRewardButton.setSingleClickListener {
            renderClaimRewardCodeModal(view, inflater, parentFragmentManager)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * A new adapter replaces the old one on every call. The callback passes the tapped group's
     * index, and renderRedeemRewardModal resolves that index against the ViewModel's current
     * value, so the list and the value must stay in step.
     */
    fun buildRewardsList(view: View, rewardsGrouped : List<Pair<String, List<Reward>>>) {

        var recycler = view.findViewById<RecyclerView>(R.id.recycler_rewards)
        recycler.layoutManager = LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = RewardsListAdapter(rewardsGrouped) {index ->
            renderRedeemRewardModal(view, parentFragmentManager, index)
        }

    }

    /**
     * Works like buildRewardsList, but the index is resolved against the catalog's
     * catalog_rewards.
     */
    fun buildRewardsCatalog(view: View, catalogRewards: List<CatalogReward>) {

        var recycler = view.findViewById<RecyclerView>(R.id.recycler_catalog_rewards)
        recycler.layoutManager = LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = CatalogRewardsListAdapter(catalogRewards) {index ->
            renderClaimRewardModal(view, parentFragmentManager, index)
        }

    }

    /**
     * When the catalog entry at position is missing, the string arguments are null and the int
     * arguments are left out. The result listener is registered with this fragment as lifecycle
     * owner, so it only runs while the fragment is active; registering again under "reward_claim"
     * replaces the earlier listener.
     */
    fun renderClaimRewardModal(view: View, parentFragmentManager: FragmentManager, position: Int) {
        // Create the modal
        var modal = RewardDetails()

        // Populate it with the reward data
        var rewardData = Bundle()

        // Reward information
        // from displayed list
        val rewards = viewModel.mUserPiadaPointsCatalog.value
        val reward = rewards?.catalog_rewards?.get(position)

        // The "CatalogReward" tag separates these arguments from those built in
        // renderRedeemRewardModal, which uses "Reward" and other keys.
        rewardData.putString("rewardType", "CatalogReward")
        rewardData.putString("rewardName", reward?.name)
        rewardData.putString("rewardTerms", reward?.terms_and_conditions)
        rewardData.putString("rewardDescription", reward?.description)

        // rewardImage
        var rewardImage = reward?.reward_image
        rewardData.putString("rewardImage", rewardImage?.full)

        if (reward != null) {
            rewardData.putInt("rewardExpirationDays", reward.reward_expiration_days)
        }
        if (reward != null) {
            rewardData.putInt("rewardPointsCost", reward.points_cost)
        }
        if (reward != null) {
            rewardData.putInt("rewardId", reward.id)
        }

        val program = viewModel.mUserPiadaPointsProgram.value

        // This is null until the program value has loaded.
        rewardData.putString("programId", program?.id)

        // Attach reward data to modal
        modal.arguments = rewardData

        //setting a listener
        parentFragmentManager.setFragmentResultListener("reward_claim", this, { requestKey, bundle ->
            var success = bundle.getBoolean("success")

            // A bundle without "success" reads as false, so nothing is refetched.
            if (success) {
                viewModel.getRewards()
                viewModel.getUserPrograms()
            }

        })

        // show modal
        modal.show(parentFragmentManager, "Info")
    }

    /**
     * The dialog starts with an empty Bundle. This fragment is set as its target with
     * DISMISS_DIALOG_CODE as the request code.
     */
    fun renderClaimRewardCodeModal(view: View, inflater: LayoutInflater, parentFragmentManager: FragmentManager) {

        // Create the modal
        var modal = ClaimRewardCode()

        // Modal starts with empty arguments
        val rewardData = Bundle()

        modal.arguments = rewardData

        modal.setTargetFragment(this, DISMISS_DIALOG_CODE)

        // show modal
        modal.show(parentFragmentManager, "Info")
    }

    /**
     * The position indexes a group, and the group's first reward stands for the whole group in the
     * dialog.
     */
    fun renderRedeemRewardModal(view: View, parentFragmentManager: FragmentManager, position: Int) {

        // Create the modal
        val modal = RewardDetails()

        // Populate it with the reward data
        var rewardData = Bundle()

        // Reward information
        val rewards = viewModel.mUserRewardsGrouped.value
        val reward = rewards?.get(position)?.second?.first()

        rewardData.putInt("position", position)
        rewardData.putString("rewardType", "Reward")
        rewardData.putString("rewardName", reward?.name)
        rewardData.putString("rewardTerms", reward?.terms_and_conditions)
        rewardData.putString("rewardDescription", reward?.description)

        // rewardImage
        var rewardImage = reward?.reward_image

        rewardData.putString("rewardImage", rewardImage?.full)
        rewardData.putString("rewardExpiration", reward?.expires_at)
        rewardData.putString("rewardCredential", reward?.credential_identifier)

        val rewardCount = rewards?.get(position)?.second?.size
        // A group holding 3 rewards gives a count of 3, so rewardStacked is true; a single reward
        // gives false.
        rewardData.putBoolean("rewardStacked", rewardCount!! > 1)
        rewardData.putString("loyaltyNumber", viewModel.mPiadaPointsNumber.value)

        // Attach reward data to modal
        modal.arguments = rewardData

        // show modal
        modal.show(parentFragmentManager, "Info")
    }

    /**
     * The snackbar is anchored to the tab's root view and shows the fixed confirmation text in
     * white on green for Snackbar.LENGTH_LONG.
     */
    fun popRewardClaimed(view: View) {
        var snackbar = Snackbar.make(view, "Your reward has been added", Snackbar.LENGTH_LONG)
        snackbar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.green)) // success
        snackbar.setTextColor(ContextCompat.getColor(view.context, R.color.white))

        snackbar.show()
    }

}
