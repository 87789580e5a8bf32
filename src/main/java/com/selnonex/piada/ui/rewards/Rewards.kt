/*
 * Shows the rewards screen: a barcode card for the loyalty number, a tier progress bar with a
 * warning about expiring points, a subscriptions list and achievement tabs, or a sign-in or
 * confirm-account message in their place. The fragment reads a RewardsViewModel scoped to the host
 * activity and redraws from its LiveData streams, so the view model's fetches drive all rendering,
 * and onResume asks it to reload the user. Observers are registered in onCreateView and
 * onViewCreated against viewLifecycleOwner. Work that needs measured sizes (barcode bitmap,
 * percent label offset, tab visibility) waits in layout listeners that remove themselves after
 * their first call. Dialogs get their inputs through argument bundles, and a result comes back
 * through onActivityResult.
 */
package com.selnonex.piada.ui.rewards

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.text.inSpans
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.Subscription
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.helpers.generateBarcodeBitmap
import com.selnonex.piada.ui.ordering.bag.TierScooterListAdapter
import com.selnonex.piada.ui.ordering.loyalty.LoyaltyOptInDialog

import org.joda.time.format.DateTimeFormat

/**
 * Host fragment for the rewards tab; it expects its activity to be a TabActivity for the loader,
 * snackbars, error dialogs and wallet saving, and skips those calls when the cast yields null.
 */
class Rewards : Fragment() {

    /**
     * Assigned in onCreate, so it is ready before onCreateView registers observers on it.
     */
    private lateinit var viewModel: RewardsViewModel
    /**
     * Request code that onActivityResult matches to reload the user and greet them after opting
     * in.
     */
    var LOYALTY_OPT_IN_CODE: Int = 4582
    /**
     * Request code registered as the target of the opt-in dialog opened from the auto-redeem
     * notice.
     */
    var DISMISS_OPT_IN_CODE: Int = 4579
    /**
     * Assigned by buildTabView; stays null until mViewLoaded first emits true.
     */
    var tabLayout: TabLayout? = null
    var viewPager: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to the activity means other fragments of the same activity that ask for
        // RewardsViewModel get this same instance and its data.
        viewModel = activity?.let {
            // A fragment not attached to an activity has no scope to use, so creation fails with
            // an exception instead of running without a view model.
            ViewModelProviders.of(it).get(RewardsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated root is passed to every build method, which find their child views inside
        // it.
        val view = inflater.inflate(R.layout.fragment_rewards, container, false)
        (activity as TabActivity?)?.topBarConfig(
            R.color.darkGrey,
            R.color.white,
            R.color.colorPrimaryRed,
            false,
            false,
            false,
            true,
            null,
            true
        )

        (activity as TabActivity?)?.setLoader(view, false)

        // User Observers

        viewModel.mUserSubscriptions.observe(viewLifecycleOwner, Observer { subscriptions ->
            buildSubscriptionsList(view, subscriptions)
        })

        // Three states: no user or no auth token shows the sign-in message; a user whose
        // account_confirmed is exactly true sees rewards; any other value, null included, gets the
        // confirm-account message.
        viewModel.mCurrentUser.observe(viewLifecycleOwner, Observer { currentUser ->
            if (currentUser == null || currentUser.auth_token == null) {
                showContent(view, null)
            } else {
                if (currentUser.account_confirmed == true) {
                    showContent(view, "rewards")

                    val username = view.findViewById<TextView>(R.id.user_name_available_points)
                    // The greeting ends with "you have" because the points count is shown in the
                    // next text view, filled in by buildRewardsProgress.
                    username.text = "${currentUser.first_name}, you have"
                } else {
                    showContent(view, "confirmAccount")
                }
            }
        })
        // Rewards Observers

        viewModel.mUserPiadaPointsProgram.observe(viewLifecycleOwner, Observer {
            // A null program leaves the previous progress display untouched instead of clearing
            // it.
            if (it != null)
                buildRewardsProgress(view)

        })

        // The loaded flag drives the activity loader, and the tabs are only built once it turns
        // true; a false value never hides tabs built earlier.
        viewModel.mViewLoaded.observe(viewLifecycleOwner, Observer {
            (activity as TabActivity?)?.setLoader(view, it)
            if (it)
                buildTabView(view, it)
        })

        // View sets
        val grandfatherIndicatorText = view.findViewById<TextView>(R.id.grandfather_indicator_text)
        // Both notice views are looked up once here and captured by the auto-redeem observer and
        // the link's click listener below.
        val grandfatherIndicatorTextLink =
            view.findViewById<TextView>(R.id.grandfather_indicator_text_link)

        // True means the user still auto-redeems points, so the notice and the link to the opt-in
        // dialog are shown; false hides both.
        viewModel.mAutoRedeemReward.observe(viewLifecycleOwner, Observer {
            if (it) {

                // The reward amount is wrapped in a bold text-appearance span, so only that phrase
                // changes weight within the sentence.
                val text = SpannableStringBuilder()
                    .append("You're currently automatically redeeming points for ")
                    .inSpans(TextAppearanceSpan(context, R.style.SSBExtraBold)) { this.append("$5 rewards") }
                    .append(". Turn off auto-redeeming below to start choosing your own rewards")

                grandfatherIndicatorText.text = text
                grandfatherIndicatorText.visibility = View.VISIBLE
                grandfatherIndicatorTextLink.visibility = View.VISIBLE
            } else {
                grandfatherIndicatorText.visibility = View.GONE
                grandfatherIndicatorTextLink.visibility = View.GONE

            }
        })

        val rewardsTiersInfo = view.findViewById<ImageView>(R.id.rewards_tiers_info)
        // setSingleClickListener is used for every tap handler here, so each action goes through
        // that extension rather than a plain click listener.
        rewardsTiersInfo.setSingleClickListener {
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://rewards.example/rewards?f=app#how-it-works")
            })
        }

        val addToGooglePay = view.findViewById<ImageView>(R.id.add_to_google_pay)
        // Does nothing unless the user and the loyalty number are already loaded; see
        // addLoyaltyToWallet.
        addToGooglePay.setSingleClickListener {
            addLoyaltyToWallet(view);
        }

        val rewardBarWarningLearnMore = view.findViewById<TextView>(R.id.progress_bar_warning_text_link)
        rewardBarWarningLearnMore.setSingleClickListener {
            // The modal reads the current program values from the view model when tapped, not from
            // when the warning was drawn.
            renderLearnMoreModal(view, parentFragmentManager)
        }

        grandfatherIndicatorTextLink.setSingleClickListener {
            // inflater and view are passed on but renderLoyaltyOptInDialog does not use them.
            renderLoyaltyOptInDialog(view, inflater, parentFragmentManager)
        }

        // Acts only when getContentIfNotHandled returns content, then turns the loader on and
        // shows a confirmation snackbar.
        viewModel.emailConfirmationSent.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let { _ ->
                (activity as TabActivity?)?.setLoader(view, true)

                (activity as TabActivity?)?.popSnack(
                    "Your email confirmation is being sent now",
                    danger = false
                )
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered after the view exists; a loyalty number draws the barcode card, and null
        // blanks the barcode image to white.
        viewModel.mPiadaPointsNumber.observe(viewLifecycleOwner, Observer {
            // Should build the barcode
            if (it != null) {
                buildRewardsCard(view, it)
            } else {
                resetRewardBarCode(view)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads the user on every return to the screen, which re-fires the mCurrentUser observer
        // and the screen state chosen from it.
        viewModel.getCurrentUser()
    }

    /**
     * contentType is "rewards", "confirmAccount" or anything else (null included), which falls
     * through to the sign-in message; the resend button is visible only for "confirmAccount".
     */
    fun showContent(view: View, contentType: String?) {
        val scrollView: ScrollView = view.findViewById(R.id.rewards_scrollview)
        val noUserMessage: LinearLayout = view.findViewById(R.id.signInMessage)
        val textAccount: TextView = view.findViewById(R.id.text_account)
        val textAccountMessage: TextView = view.findViewById(R.id.text_account_description)
        val resendConfirmationButton: AppCompatButton =
            view.findViewById(R.id.resend_confirmation_btn)

        when {
            // The scroll view with the rewards content is shown only in this branch; the text set
            // here sits inside the hidden message block.
            contentType == "rewards" -> {
                textAccount.text = "Not signed in"
                textAccountMessage.text =
                    "Create an account or sign in to get access to your rewards, recent orders, and expedited checkout."

                scrollView.visibility = View.VISIBLE
                noUserMessage.visibility = View.GONE
                resendConfirmationButton.visibility = View.GONE
            }
            contentType == "confirmAccount" -> {
                textAccount.text = "Account Needs Confirmed"
                textAccountMessage.text =
                    "Your email address has not been confirmed yet. Please check your email for a link to confirm your email address and receive your reward for creating a Example One account."

                scrollView.visibility = View.GONE
                noUserMessage.visibility = View.VISIBLE
                resendConfirmationButton.visibility = View.VISIBLE
            }
            else -> {
                textAccount.text = "Not signed in"
                textAccountMessage.text =
                    "Create an account or sign in to get access to your rewards, recent orders, and expedited checkout."

                scrollView.visibility = View.GONE
                noUserMessage.visibility = View.VISIBLE
                resendConfirmationButton.visibility = View.GONE
            }
        }

        // A new click listener is set on each call and replaces the previous one; after requesting
        // the resend the loader is turned off, and the emailConfirmationSent observer later turns
        // it back on.
        resendConfirmationButton.setSingleClickListener {
            viewModel.resendEmailConfirmation()
            (activity as TabActivity?)?.setLoader(view, false)
        }

    }

    /**
     * Reads the program straight from the view model and redraws the tier name, available points,
     * progress bar and percent label, the next-tier text, the expiry warning and the tier icons.
     */
    fun buildRewardsProgress(view: View) {
        val progressBar: ProgressBar = view.findViewById(R.id.points_progress_bar)
        val progressBarPercent: TextView = view.findViewById(R.id.points_progress_bar_percent)
        val tierName: TextView = view.findViewById(R.id.tier_name)
        val progressBarText: TextView = view.findViewById(R.id.progress_bar_text)
        val progressBarWarningText: TextView = view.findViewById(R.id.progress_bar_warning_text)
        val progressBarWarningWrapper: LinearLayout =
            view.findViewById(R.id.progress_bar_warning_wrapper)

        val rewardsProgram = this.viewModel.mUserPiadaPointsProgram.value
        val rewardsAvailablePoints: Int? = rewardsProgram?.available_points
        val rewardsTierPoints: Int? = rewardsProgram?.tier_points
        val rewardsNextTierPoints: Int? = rewardsProgram?.next_tier_points
        val rewardsMinimumPoints: Int? = rewardsProgram?.minimum_points
        val tierNameResponse: String? = rewardsProgram?.tier_name
        val rewardsNextTierName: String? = rewardsProgram?.next_tier_name
        val rewardsTiersCount: Int? = rewardsProgram?.tiers_count
        val rewardsTierIndex: Int? = rewardsProgram?.tier_index
        val rewardsPointsFallingOff: Int? = rewardsProgram?.points_falling_off
        val rewardsPointsFallingOffAt: String? = rewardsProgram?.points_falling_off_at

        // Tier Percent: progress within the current tier, or towards the minimum on the last tier
        val tierPercentValue: Int
        // Tier points default to 0, so a missing value draws an empty bar instead of failing the
        // math below.
        val calculatedPoints = rewardsTierPoints ?: 0
        tierPercentValue = when {
            // The user is on the last tier when tiers_count equals tier_index + 1, e.g. 4 tiers
            // and index 3; then progress is measured against minimum_points: 150 of 200 points
            // gives 75.
            rewardsTiersCount == rewardsTierIndex?.let { it + 1 } -> {
                if (rewardsMinimumPoints != null) {
                    ((calculatedPoints.toFloat() / rewardsMinimumPoints.toFloat()) * 100).toInt()
                } else 0
            }
            // Otherwise progress runs from the tier minimum to the next tier's threshold: tier
            // points 300, minimum 200, next 500 gives (300 - 200) / (500 - 200) * 100 = 33.
            rewardsNextTierPoints != null -> ((calculatedPoints.toFloat() - rewardsMinimumPoints!!.toFloat()) / (rewardsNextTierPoints.toFloat() - rewardsMinimumPoints.toFloat()) * 100).toInt()
            else -> 0
        }

        // Available Points text
        val availablePointsText: TextView = view.findViewById(R.id.available_points)
        val spendOnRewardsText: TextView = view.findViewById(R.id.spend_on_rewards_text)
        val userNameAvailablePoints: TextView =
            view.findViewById(R.id.user_name_available_points)

        // A missing available_points value shows as "0 points".
        availablePointsText.text = "${rewardsAvailablePoints ?: 0} points"
        spendOnRewardsText.text = "to spend on rewards below"
        userNameAvailablePoints.visibility = View.VISIBLE

        // Progress Text

        when {
            // Same last-tier test as above: there is no next tier to earn toward, so the hint is
            // hidden, but only when a minimum is known.
            rewardsTiersCount == rewardsTierIndex?.let { it + 1 } -> {
                if (rewardsMinimumPoints != null) {
                    progressBarText.visibility = View.GONE
                }
            }
            rewardsNextTierPoints != null -> {
                // Points still needed for the next tier, e.g. next 500 and current 300 gives "Earn
                // 200 points".
                progressBarText.text =
                    "Earn ${rewardsNextTierPoints - calculatedPoints} points to reach $rewardsNextTierName tier"
                progressBarText.visibility = View.VISIBLE

            }
        }

        // Pattern used to parse points_falling_off_at: ISO-style date and time with six fraction
        // digits and a zone offset.
        val rewardsFormatterPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ"

        // Warning

        // Progress Warning Text
        if (rewardsPointsFallingOff != null && rewardsPointsFallingOffAt !== null && rewardsMinimumPoints != null) {
            // Points needed to keep the tier once the expiring points leave: minimum 200, tier
            // points 250, falling off 100 gives 200 - 250 + 100 = 50.
            val pointsNeeded =
                rewardsMinimumPoints - calculatedPoints + rewardsPointsFallingOff
            val formatter = DateTimeFormat.forPattern(rewardsFormatterPattern)
            // The deadline shown is one day before the expiry timestamp, printed as
            // month/day/two-digit year.
            val fallingOffDate =
                formatter.parseDateTime(rewardsPointsFallingOffAt).minusDays(1)
            val fallingOffOutputFormat = DateTimeFormat.forPattern("M/d/yy")
            val formattedFallingOffDate = fallingOffOutputFormat.print(fallingOffDate)

            // The point count and the tier name are bold; toString() shows a null tier name as
            // "null".
            val warningText = SpannableStringBuilder()
                .append("Earn ").inSpans(TextAppearanceSpan(context, R.style.SSBExtraBold)) { this.append("$pointsNeeded points") }
                .append(" by $formattedFallingOffDate to stay in ")
                .inSpans(TextAppearanceSpan(context, R.style.SSBExtraBold)) { this.append(tierNameResponse.toString()) }
                .append(" tier")
            progressBarWarningText.text = warningText
            progressBarWarningWrapper.visibility = View.VISIBLE
        } else {
            progressBarWarningWrapper.visibility = View.GONE
        }

        tierName.text = tierNameResponse
        // Values above 100 are capped so the bar and the label never show more than full.
        val percent = if (tierPercentValue > 100) 100 else tierPercentValue
        progressBar.progress = percent
        progressBarPercent.text = percent.toString() + "%"


        // The percent label is positioned from measured widths, which are only valid after layout,
        // so the listener runs once and then removes itself.
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                v?.let { _ ->

                    view.removeOnLayoutChangeListener(this)
                    val progressBarWidth = progressBar.measuredWidth
                    val marginStartParams = progressBarPercent.layoutParams as ViewGroup.MarginLayoutParams
                    val progressBarPercentWidth = progressBarPercent.measuredWidth
                    // For right side of bar
                    if (percent >= 50) {
                        marginStartParams.marginStart =
                            (progressBarWidth * (percent.toDouble() / 100) - progressBarPercentWidth).toInt()
                    } else {
                        // Below 50% the label starts at the end of the filled part: width 1000 at
                        // 20% gives a margin of 200.
                        marginStartParams.marginStart =
                            (progressBarWidth * (percent.toDouble() / 100)).toInt()
                    }

                    // Reassigning the layout params makes the view pick up the new margin.
                    progressBarPercent.layoutParams = marginStartParams
                }
            }
        })

        // Build Tiers
        val tiersList = mutableListOf<Boolean>()
        // One flag per tier, true up to and including the current index: 4 tiers at index 1 gives
        // [true, true, false, false]; a missing count or index gives an empty list.
        if (rewardsTiersCount != null && rewardsTierIndex != null) {

            for (tier in 0 until rewardsTiersCount) {
                tiersList.add(tier <= rewardsTierIndex)
            }
        }
        buildTierScoots(view, tiersList)
    }

    /**
     * Sets up a horizontal list of tier icons from the flags, replacing any previous layout
     * manager and adapter on each call.
     */
    fun buildTierScoots(view: View, scoots: List<Boolean>) {
        val tierList = view.findViewById<RecyclerView>(R.id.recycler_scooter_tier_indicator)
        tierList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        tierList.adapter = TierScooterListAdapter(scoots)

    }

    /**
     * Fills the barcode image with plain white; it looks the image up through requireView() rather
     * than the view argument.
     */
    fun resetRewardBarCode(view: View) {
        val imageView = requireView().findViewById<ImageView>(R.id.image_barcode)
        imageView.setImageDrawable(ColorDrawable(resources.getColor(R.color.white)))
    }

    /**
     * Shows the loyalty number as text and draws it as a barcode bitmap sized to the wrapper minus
     * padding.
     */
    fun buildRewardsCard(view: View, rewardsId: String) {
        val imageView = view.findViewById<ImageView>(R.id.image_barcode)
        val context = view.context
        val scale = context.resources.displayMetrics.density
        val imageWrapper = view.findViewById<FrameLayout>(R.id.barcode_wrapper)
        val rewardsNumberText = view.findViewById<TextView>(R.id.rewards_id_number)
        val imageBarcode = view.findViewById<ImageView>(R.id.image_barcode)

        imageView?.let {

            val barcodeColor = ContextCompat.getColor(context, R.color.black)
            val backgroundColor = ContextCompat.getColor(context, R.color.white)
            rewardsNumberText.text = rewardsId

            try {
                // The wrapper size is only known after layout, so a view that has not been laid
                // out, or has a layout pending, defers drawing to a one-time layout listener.
                if (!ViewCompat.isLaidOut(imageBarcode) || imageBarcode.isLayoutRequested) {
                    imageBarcode.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View?,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            v?.let { _ ->

                                imageBarcode.removeOnLayoutChangeListener(this)
                                // 32 dp converted to pixels and subtracted from each side's size:
                                // density 2 makes 64 px, so a 600 x 300 wrapper gives a 536 x 236
                                // bitmap.
                                val padding = (32 * scale).toInt()
                                imageBarcode.setImageBitmap(
                                    generateBarcodeBitmap(
                                        rewardsId,
                                        barcodeColor,
                                        backgroundColor,
                                        imageWrapper.width - padding,
                                        imageWrapper.height - padding
                                    )
                                )
                            }
                        }
                    })
                } else {
                    // Already laid out, so the wrapper's current size is used right away with the
                    // same padding.
                    val padding = (32 * scale).toInt()
                    imageBarcode.setImageBitmap(
                        generateBarcodeBitmap(
                            rewardsId,
                            barcodeColor,
                            backgroundColor,
                            imageWrapper.width - padding,
                            imageWrapper.height - padding
                        )
                    )
                }
            } catch (e: Throwable) {
                (activity as TabActivity?)?.popErrorDialog(
                    view,
                    "Error",
                    "An error prevented your rewards card from being drawn."
                )
            }
        }
    }

    /**
     * Replaces the subscriptions list's layout manager and adapter each time the subscriptions
     * LiveData emits.
     */
    fun buildSubscriptionsList(view: View, subscriptions: List<Subscription>) {
        val tierList = view.findViewById<RecyclerView>(R.id.recycler_subscriptions)
        tierList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        tierList.adapter = SubscriptionsSummaryListAdapter(subscriptions)
    }

    /**
     * Hands the current user and the loyalty number to the activity for saving; if either is not
     * loaded, or there is no TabActivity, the tap does nothing.
     */
    fun addLoyaltyToWallet(view: View) {
        val activity = activity as TabActivity?
        val data = viewModel.mCurrentUser.value
        val number = viewModel.mPiadaPointsNumber.value
        if (activity != null && data != null && number != null) {
            activity.saveToAndroid(data, number)
        }
    }

    /**
     * Passes the program values to the LearnMore dialog as strings; a null Int becomes the text
     * "null", while a null date or tier name is stored as null.
     */
    fun renderLearnMoreModal(view: View, parentFragmentManager: FragmentManager) {
        val learnMore = LearnMore()
        val bundle = Bundle()
        val rewardsProgram = this.viewModel.mUserPiadaPointsProgram.value
        val rewardsPointsFallingOff: Int? = rewardsProgram?.points_falling_off
        val rewardsPointsFallingOffAt: String? = rewardsProgram?.points_falling_off_at
        val rewardsTierPoints: Int? = rewardsProgram?.tier_points
        val tierNameResponse: String? = rewardsProgram?.tier_name
        val rewardsMinimumPoints: Int? = rewardsProgram?.minimum_points

        bundle.putString("current_tier", tierNameResponse)
        bundle.putString("points_falling_off", rewardsPointsFallingOff.toString())
        bundle.putString("points_falling_off_at", rewardsPointsFallingOffAt)
        bundle.putString("current_points", rewardsTierPoints.toString())
        bundle.putString("min_tier_points", rewardsMinimumPoints.toString())
        learnMore.arguments = bundle
        learnMore.show(parentFragmentManager, "Info")
    }


    /**
     * Opens the opt-in dialog, marking this screen as its origin, with this fragment as the target
     * under DISMISS_OPT_IN_CODE.
     */
    fun renderLoyaltyOptInDialog(
        view: View,
        inflater: LayoutInflater,
        parentFragmentManager: FragmentManager
    ) {
        val loyaltyOptInDialog = LoyaltyOptInDialog()
        val bundle = Bundle()
        bundle.putString("originScreen", "rewards")
        loyaltyOptInDialog.arguments = bundle
        loyaltyOptInDialog.setTargetFragment(this, DISMISS_OPT_IN_CODE)
        loyaltyOptInDialog.show(parentFragmentManager, "Rewards")

    }

    /**
     * Only LOYALTY_OPT_IN_CODE triggers a reload and a welcome snackbar; all other request codes,
     * and the result code, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            LOYALTY_OPT_IN_CODE -> {
                viewModel.getCurrentUser()
                (activity as TabActivity?)?.popSnack(
                    "Welcome to new rewards!",
                    danger = false
                )

            }
        }
    }

    /**
     * Wires the tab strip and pager to each other; the adapter is sized from the tab count in the
     * layout, and each call adds another set of listeners.
     */
    fun buildTabView(view: View, show: Boolean) {

        tabLayout = view.findViewById(R.id.rewards_achievements_tabs) as TabLayout
        viewPager = view.findViewById(R.id.rewards_achievements_viewpager) as ViewPager

        val adapter =
            RewardsAchievementsTabsAdapter(requireContext(), childFragmentManager, tabLayout!!.tabCount)
        viewPager!!.adapter = adapter
        // Page swipes move the selected tab, and the tab listener below moves the page, keeping
        // the two in sync both ways.
        viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        viewPager!!.currentItem = 0
        tabLayout!!.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager!!.currentItem = tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })

        // Visibility is applied on the next layout pass, after which the listener removes itself.
        view.addOnLayoutChangeListener(object :  View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                v?.let { _ ->
                    view.removeOnLayoutChangeListener(this)
                    if(show){
                        tabLayout!!.visibility = View.VISIBLE
                        viewPager!!.visibility = View.VISIBLE
                    } else {
                        tabLayout!!.visibility = View.GONE
                        viewPager!!.visibility = View.GONE
                    }
                }
            }
        })
    }

}
