/*
 * Runs the home ordering screen: a Fragment that binds an OrderingViewModel, scoped to the host
 * activity, to a scrolling layout with a hero header, upcoming and recent orders, favorites,
 * rewards, an enroll banner and a marketing card. onCreateView registers one observer per LiveData
 * stream and only then starts the hero and user loads, and event streams are read through
 * getContentIfNotHandled. User actions go back out as view-model calls or navigation. AlertDialogs
 * are built here, while DialogFragments opened with setTargetFragment report back through
 * onActivityResult by request code. The flags continueOrderAlertShown, roundUpPromptShown and
 * appMessageAlertShowing decide which prompt may appear, and two ObjectAnimators loop a bounce
 * until onDestroyView stops them
 */
package com.selnonex.piada.ui.ordering

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.ContentImage
import com.selnonex.piada.data.models.Favorite
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.ui.ordering.bag.RewardsListAdapter
import com.selnonex.piada.ui.ordering.loyalty.LoyaltyOptInDialog
import com.selnonex.piada.ui.ordering.marketingPopover.MarketingPopoverDialog
import com.selnonex.piada.ui.ordering.orderDetails.OrderDetails
import com.selnonex.piada.ui.ordering.piadaGives.PiadaGivesDialog
import com.selnonex.piada.ui.rewards.RewardDetails
import com.squareup.picasso.Picasso
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter

/**
 * Expects its host to be a TabActivity: each `activity as TabActivity?` cast throws
 * ClassCastException for another activity type, while a null activity is passed over by the ?.
 * calls
 */
class Ordering : Fragment()
{

	/**
	 * Request codes: dialogs opened with setTargetFragment carry one, and onActivityResult
	 * branches on it to pick the follow-up. The values differ, so each code reaches exactly one
	 * branch
	 */
	var ADDED_FAVORITE_CODE = 4577
	var DISMISS_DIALOG_CODE = 4578
	var DISMISS_OPT_IN_CODE = 4579
	var ENROLL_OPT_IN_CODE  = 4580
	var LOYALTY_OPT_IN_CODE = 4582

	/**
	 * Sends onActivityResult to onOrderCancelled, which refreshes recent orders
	 */
	var CANCEL_ORDER_CODE   = 4581

	/**
	 * Set once the continue-order dialog is shown and cleared by each of its button paths
	 * (continueOrder, cancelOrder, cancelOrderWithNav), so promptForContinue keeps at most one
	 * such dialog open
	 */
	private var continueOrderAlertShown = false
	/**
	 * Never reset in this class, so it holds for the fragment instance and lasts across view
	 * recreation
	 */
	private var roundUpPromptShown = false
	/**
	 * True while a global app message dialog is open. The mCurrentBasket observer holds back the
	 * continue prompt while it is set, and dismissGlobalAppMessage clears it. A prevent_usage
	 * message has no button, so the flag then stays true
	 */
	private var appMessageAlertShowing = false
	/**
	 * Assigned in onCreate from the activity-scoped provider, so fragments of the same activity
	 * asking for this class get the same instance. Any read before onCreate throws
	 * UninitializedPropertyAccessException
	 */
	private lateinit var viewModel: OrderingViewModel
	private lateinit var firebaseAnalytics: FirebaseAnalytics
	/**
	 * Cached in onCreateView for the start-order button and the bag navigation
	 */
	private lateinit var viewNavController: NavController

	/**
	 * The two halves of the heart icon bounce. The end listener of each one starts the other, so
	 * they loop until cancelled. animateBounce replaces them and onDestroyView tears them down
	 */
	var animUp : ObjectAnimator? = null
	var animDown : ObjectAnimator? = null
    var bounceAnimated : Boolean = false
	/**
	 * Flips on each full bounce so that the end of animDown can pick the next delay: true waits
	 * 5000 ms before the next rise, false waits 80 ms. animateBounce also flips it before
	 * starting, so the phase carries over between calls
	 */
	var bouncedUp : Boolean = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The top bar is hidden here, and again in onCreateView and onResume, so it stays hidden
		// when the user comes back to this screen
		val mActivity = activity as TabActivity?
		mActivity?.toggleTopBar(false)

		// ViewModelProviders.of(activity) gives the activity-scoped view model. Without an
		// activity this is null, and the method throws at once instead of leaving the lateinit
		// fields unset
		val tmpViewModel = activity?.let { ViewModelProviders.of(it).get(OrderingViewModel::class.java) }
		if (tmpViewModel != null) {
			viewModel = tmpViewModel
			firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
		} else {
			throw Exception("Invalid Activity")
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_ordering, container, false)
		val mActivity = activity as TabActivity?
		mActivity?.toggleTopBar(false)
		// findNavController needs the fragment to sit in a NavHost, and the result is kept for the
		// click handlers below
		viewNavController = findNavController()

		val initial_order_button = view.findViewById<Button>(R.id.menu_btn2)
		initial_order_button.setSingleClickListener {
			// awaitBasket hands its result to the callback. A basket leads to promptForContinue
			// with navigate set to true, so Cancel Order there also opens the locations screen
			var currentBasket: Basket? = null
			viewModel.awaitBasket { basket ->
				currentBasket = basket
				// An open basket asks to continue it, otherwise a new order starts at the locations screen
				if (currentBasket != null) {
					promptForContinue(view, currentBasket, true)
				} else {
					viewNavController.navigate(R.id.action_title_to_locations)
				}
			}
		}

		// Acts only when getContentIfNotHandled yields content, so an event already handled does
		// not navigate to the bag again
		viewModel.navigateToBag.observe(viewLifecycleOwner) {
			val menu = it.getContentIfNotHandled();
			if (menu != null) {
				val mainActivity = activity as TabActivity?
				mainActivity?.setLoader(view, true)
				viewNavController.navigate(R.id.ordering_to_bag)
			}
		}

		viewModel.bagQuantity.observe(viewLifecycleOwner) {
			val mainActivity = activity as TabActivity?
			mainActivity?.setBagButtonCount(it)
		}

		// Relabels the start button on every basket change. The automatic continue prompt needs a
		// basket, mInitialOrderContinuePrompted not true, a loaded app message and no app message
		// dialog on screen. setOrderPrompted is called before promptForContinue
		viewModel.mCurrentBasket.observe(viewLifecycleOwner) { basket ->
			val promptedToContinue = viewModel.mInitialOrderContinuePrompted.value
			if (basket != null) {
				view.findViewById<Button>(R.id.menu_btn2).text = "Start or Continue Order"
			} else {
				view.findViewById<Button>(R.id.menu_btn2).text = "Start a New Order"
			}
			if (basket != null && promptedToContinue != true) {
				if (viewModel.mAppMessageLoaded.value == true && !appMessageAlertShowing) {
					viewModel.setOrderPrompted()
					promptForContinue(view, basket, false)
				}
			}
		}

		viewModel.mRecentOrdersLiveData.observe(viewLifecycleOwner) { order_list ->
			initializeRecentOrdersList(view, order_list, inflater, parentFragmentManager)
		}

		// Changes only the placeholder text. Whether the placeholder is visible is decided in
		// initializeRecentOrdersList
		viewModel.recentOrdersLoading.observe(viewLifecycleOwner) { is_loading_orders ->
			val loadingOrders = is_loading_orders.getContentIfNotHandled()
			if (loadingOrders != null) {
				if (loadingOrders) {
					view.findViewById<TextView>(R.id.recent_orders_placeholder_text).text = "Loading recent orders"
				} else {
					view.findViewById<TextView>(R.id.recent_orders_placeholder_text).text = "You do not have any recent orders"
				}
			}
		}

		viewModel.mPendingPickupOrders.observe(viewLifecycleOwner) { order_list ->
			initializeUpcomingOrders(view, order_list, inflater, parentFragmentManager)
		}

		viewModel.mFavoritesLiveData.observe(viewLifecycleOwner) { favorites_list ->
			initializeFavoritesList(view, favorites_list)
		}

		// Uses requireView, which is the root returned by this onCreateView while the view
		// lifecycle is active
		viewModel.mRewardsGrouped.observe(viewLifecycleOwner) { rewards_list ->
			initializeRewardsList(requireView(), rewards_list)
		}

		viewModel.errorResponse.observe(viewLifecycleOwner) {
			val errorMsg = it.getContentIfNotHandled();
			if (errorMsg != null) {
				val mainActivity = activity as TabActivity?
				mainActivity?.setLoader(view, true)
				// Falls back to the title "Error" when no title is set. resetErrorTitle afterwards
				// keeps this title from carrying over to the next error
				val errorTitle = if (viewModel.mErrorTitle.value != null) {
					viewModel.mErrorTitle.value.toString()
				} else {
					"Error"
				}
				val activity = activity as TabActivity?
				activity?.popErrorDialog(view, errorTitle, errorMsg)
				viewModel.resetErrorTitle()
			}
		}

		// A message with text becomes a dialog that back and outside touches cannot close. With
		// prevent_usage it has no button either, so the user cannot dismiss it. A message with
		// null text goes to the continue-order check instead
		viewModel.globalAppMessage.observe(viewLifecycleOwner) {
			val message = it.getContentIfNotHandled();
			if (message != null) {
				if (message.message != null) {
					val alertBuilder = AlertDialog.Builder(view.context)
					val msgText: String? = message.message
					if (message.prevent_usage) {
						alertBuilder.setMessage(msgText)
							.setCancelable(false)

					} else {
						alertBuilder.setMessage(msgText)
							.setCancelable(false)
							.setNegativeButton("Ok") { dialog, id ->
								dismissGlobalAppMessage(dialog, view)
							}
					}
					val alert: AlertDialog = alertBuilder.create()
					alert.setTitle(message.title)
					alert.show()

					appMessageAlertShowing = true
					if (!message.prevent_usage) {
						// Button and title styling has to come after show(), because AlertDialog
						// builds its buttons only when shown and getButton returns null before
						// that
						val cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
						cancelButton?.setTextAppearance(R.style.pDialogBtnText)
					}
					// alertTitle is the title view id of the AppCompat dialog layout, and the ?.
					// skips the styling when that view is absent
					val alertTitle: TextView? = alert.findViewById(R.id.alertTitle)
					alertTitle?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
				} else {
					val promptedToContinue = viewModel.mInitialOrderContinuePrompted.value
					if (viewModel.mCurrentBasket.value != null && promptedToContinue == true) {
						viewModel.setOrderPrompted()
						promptForContinue(view, viewModel.mCurrentBasket.value!!, false)
					}
				}
			}
		}

		viewModel.mHeroContent.observe(viewLifecycleOwner) {
			setHeroContent(view, it)
		}

		viewModel.mUnreadNotifications.observe(viewLifecycleOwner) {

			val mainActivity = activity as TabActivity?
			mainActivity?.setNotificationsBadge(it)
		}

		viewModel.userEnrolled.observe(viewLifecycleOwner) {
			val enrolledMessage = it.getContentIfNotHandled();
			if (enrolledMessage != null) {
				val mainActivity = activity as TabActivity?
				mainActivity?.setLoader(view, true)
				popUserEnrolled(view)
			}
		}

		// The banner shows only for a logged-in user whose piada_gives_opt_in setting is exactly
		// false. A null setting, true or no user hides it. setHolidayBonusRunning is called after
		// every user update
		viewModel.mCurrentUser.observe(viewLifecycleOwner) { user ->
			if (user != null) {
				if (user.getUserSetting("piada_gives_opt_in") == false) {
					initializePiadaGivesBanner(view, this.context, true)
				} else {
					initializePiadaGivesBanner(view, this.context, false)
				}
			} else {
				initializePiadaGivesBanner(view, this.context, false)
			}
			viewModel.setHolidayBonusRunning()
		}

		viewModel.promptForRoundUp.observe(viewLifecycleOwner) {
			val promptForRoundup = it.getContentIfNotHandled();
			// Each getCurrentUser posts a prompt; roundUpPromptShown shows it once per screen.
			if (promptForRoundup != null && promptForRoundup == true && !roundUpPromptShown) {
				roundUpPromptShown = true
				renderPiadaGivesDialog(view, inflater, parentFragmentManager)
			}
		}

		viewModel.promptForOptIn.observe(viewLifecycleOwner) {
			val promptForOptIn = it.getContentIfNotHandled();
			if (promptForOptIn != null && promptForOptIn == true) {
				val fm = parentFragmentManager
			}
		}

		viewModel.showHolidayPopover.observe(viewLifecycleOwner) {
			val showHolidayMessage = it.getContentIfNotHandled();
			if (showHolidayMessage != null && showHolidayMessage == true) {
				renderHolidayBonusDialog(view, inflater, parentFragmentManager)
			}
		}

		// mLoyaltyPromptDisplayed lives in the activity-scoped view model, so the loyalty dialog
		// appears at most once while that view model lives, not once per view
		viewModel.promptForLoyaltyOptIn.observe(viewLifecycleOwner) {
			val promptForLoyaltyOptIn = it.getContentIfNotHandled();
			if (promptForLoyaltyOptIn != null && promptForLoyaltyOptIn == true) {
				if (viewModel.mLoyaltyPromptDisplayed.value != true) {
					val fm = parentFragmentManager
					viewModel.mLoyaltyPromptDisplayed.value = true
					renderLoyaltyOptInDialog(view, inflater, parentFragmentManager)
				}
			}
		}

		// "inactive" hides the card. Any other mode shows it and is passed on to the tap handler
		viewModel.marketingCampaignMode.observe(viewLifecycleOwner) {
			val campaignMode = it.getContentIfNotHandled();
			if (campaignMode != null) {
				if (campaignMode == "inactive") {
					hideMarketingCampaignCard(view)
				} else {
					renderMarketingCard(view, inflater, parentFragmentManager, campaignMode)
				}
			}
		}

		// The loads start only after every observer above is registered. setHeroSize runs before
		// the view is laid out, so the first layout already uses the new header height
		viewModel.getHeroContent()
		viewModel.getCurrentUser()
		setHeroSize(view)

		return view
	}

	/**
	 * Clears appMessageAlertShowing before closing the dialog. Then, with a basket present and
	 * mInitialOrderContinuePrompted true, it offers to continue, and promptForContinue skips this
	 * when a continue dialog is already open
	 */
	fun dismissGlobalAppMessage(dialog: DialogInterface, view: View) {
		val promptedToContinue = viewModel.mInitialOrderContinuePrompted.value
		appMessageAlertShowing = false
		dialog!!.cancel()
		if (viewModel.mCurrentBasket.value != null && promptedToContinue == true) {
			viewModel.setOrderPrompted()
			promptForContinue(view, viewModel.mCurrentBasket.value!!, false)
		}
	}

	/**
	 * Listeners are removed before cancel because cancelling an Animator also calls
	 * onAnimationEnd, which would start the partner animator and keep the loop running against a
	 * destroyed view
	 */
	override fun onDestroyView() {
		animUp?.removeAllListeners()
		animUp?.cancel()
		animDown?.removeAllListeners()
		animDown?.cancel()
		animUp = null
		animDown = null
		super.onDestroyView()
	}

	override fun onResume() {
		val mActivity = activity as TabActivity?
		mActivity?.toggleTopBar(false)
		// Runs every time the screen returns and logs a screen_view event with the screen name
		// Ordering
		viewModel.getUserRunAppBefore()
		val bundle = Bundle()
		bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Ordering")
		firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
		super.onResume()
	}

	/**
	 * A null content shows the bundled drawable. Otherwise Picasso loads image_url fitted inside
	 * the view, and only non-empty text turns on the headline and its parallax
	 */
	private fun setHeroContent(view: View, contentImage: ContentImage?) {
		val heroImage = view.findViewById <ImageView>(R.id.ordering_hero)
		val heroHeadline = view.findViewById <TextView>(R.id.ordersHeroHeadline)
		if (contentImage != null) {
			val backgroundImage = contentImage.image_url
			if (backgroundImage != null) {
				Picasso.get().load(backgroundImage).fit().centerInside().into(heroImage)
			}
			if (contentImage.text != null && contentImage.text != "") {
				heroHeadline.visibility = View.VISIBLE
				heroHeadline.text = contentImage.text
				initializeParallaxHeader(view)
				val scrolling = view.findViewById<ScrollView>(R.id.orderingScrollview)
				// A new global layout listener is added each time content with text arrives. It
				// gets the scroll view and the root
				view.viewTreeObserver.addOnGlobalLayoutListener(HeroContentLayoutListener(scrolling, view))
			} else {
				heroHeadline.visibility = View.GONE
			}
		} else {
			heroImage.setImageDrawable(requireContext().getDrawable(R.drawable.ordering_hero_));
		}
	}

	/**
	 * Sets the header to 70% of the screen height, but never below 320 dp. Example: heightPixels
	 * 2000 at density 2.75 gives 1400 px, above the 880 px floor, so 1400 is used. heightPixels
	 * 1000 at density 3 gives 700, below 960, so 960 is used. The !! throws if the fragment has no
	 * activity
	 */
	private fun setHeroSize(view: View) {
		val displayMetrics = DisplayMetrics()
		(activity as TabActivity?)!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
		val screenHeight = (displayMetrics.heightPixels  * 0.7).toInt()
		val headerArea = view.findViewById<RelativeLayout>(R.id.ordering_header_area)
		val layoutParams = headerArea.layoutParams
		if (screenHeight > (320 * displayMetrics.density)) {
			layoutParams.height = screenHeight
		} else {
			layoutParams.height = (320 * displayMetrics.density).toInt()
		}
	}

	private fun initializeParallaxHeader(view: View) {
		// System resources give the metrics of the whole display rather than of this window
		val displayMetrics = Resources.getSystem().displayMetrics
		val screenHeight = displayMetrics.heightPixels
		val density = displayMetrics.density
		val heroScrollView = view.findViewById<ScrollView>(R.id.orderingScrollview)

		val heroHeadline = view.findViewById<TextView>(R.id.ordersHeroHeadline)
		// endPosition is the scrolled distance in pixels before the fade starts. parallaxDistance
		// is negative, so the headline moves up as the user scrolls
		val endPosition = screenHeight * 0.25
		val parallaxDistance = -1 * screenHeight * 0.33
		val parallaxRatio = 0.3
		val scrollHidden = view.findViewById<FrameLayout>(R.id.scroll_hidden)
		OverScrollDecoratorHelper.setUpOverScroll(heroScrollView)
		val videoDecor: VerticalOverScrollBounceEffectDecorator = VerticalOverScrollBounceEffectDecorator(
			ScrollViewOverScrollDecorAdapter(
				heroScrollView
			)
		)
		// Pulling down past the top pushes the headline down and enlarges it
		videoDecor.setOverScrollUpdateListener { decor, state, offset ->
			if (offset > 0) {

				val translatePx = offset * density
				val translationY = translatePx * parallaxRatio
				val percentMoved = offset * density / screenHeight
				val animationScale = (1 + (percentMoved * (parallaxRatio * 2))).toFloat()
				heroHeadline.translationY= translationY.toFloat()
				heroHeadline.scaleX = animationScale
				heroHeadline.scaleY = animationScale
			}

			// A negative offset shows scroll_hidden, and zero or more hides it. Its background
			// colour is set in initializePiadaGivesBanner
			if (offset < 0) {
				scrollHidden.visibility = View.VISIBLE
			} else {
				scrollHidden.visibility = View.GONE
			}
		}

		// Scrolling down fades, shrinks and lifts the headline
		heroScrollView.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
			val scrollOffset = scrollY * density
			// percentMoved stays 0 until endPosition, grows linearly over one screen height and is
			// 100 after that. Example: screenHeight 2400, endPosition 600, scrollY 400 at density
			// 3 gives 1200 px, so (1200 − 600) / 2400 = 0.25, translationY is −792 × 0.25 × 0.3 =
			// −59.4, and scale and alpha are 0.75
			val percentMoved = if (scrollOffset < endPosition) 0.0f else if (scrollOffset < (screenHeight+endPosition)) ((scrollOffset - endPosition) / screenHeight).toFloat() else 100.0f
			val translationY = (parallaxDistance * percentMoved * parallaxRatio).toFloat()
			val animationScale = (1 - percentMoved).toFloat()
			heroHeadline.translationY= translationY
			heroHeadline.alpha= animationScale
			heroHeadline.scaleX= animationScale
			heroHeadline.scaleY= animationScale

		}
	}

	/**
	 * Builds a new adapter on each emission. An empty list hides the list with no placeholder.
	 * Clicks go to an UpcomingOrderClickListener holding this fragment, the root view and the
	 * inflater
	 */
	private fun initializeUpcomingOrders(
		view: View,
		orders: List<RecentOrder>,
		inflater: LayoutInflater,
		parentFragmentManager: FragmentManager
	) {

		val upcomingOrdersList = view.findViewById<RecyclerView>(R.id.recycler_pending_orders)
		if (orders != null && orders.size > 0) {
			upcomingOrdersList.visibility = View.VISIBLE
			upcomingOrdersList.layoutManager =
				LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
			val upcomingOrdersAdapter = PendingOrdersListAdapter(
				orders,
				UpcomingOrderClickListener(parentFragmentManager, this, view, inflater))
			upcomingOrdersList.adapter = upcomingOrdersAdapter
		} else {
			upcomingOrdersList.visibility = View.GONE
		}
	}

	/**
	 * A non-empty list shows a horizontal row and hides the placeholder. An empty or null list
	 * hides the row, and the placeholder text depends on whether mCurrentUser is set. The adapter
	 * callbacks lead to naming a favorite, reordering and the order details dialog
	 */
	private fun initializeRecentOrdersList(
		view: View,
		orders: List<RecentOrder>?,
		inflater: LayoutInflater,
		parentFragmentManager: FragmentManager
	) {

		val recentOrdersList = view.findViewById<RecyclerView>(R.id.recycler_recent_orders)
		val recentOrdersPlaceholder = view.findViewById<CardView>(R.id.recent_orders_placeholder)
		if (orders != null && orders.size > 0) {
			recentOrdersList.visibility = View.VISIBLE
			recentOrdersPlaceholder.visibility = View.GONE
			recentOrdersList.layoutManager =
				LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

			val recentOrdersAdapter = RecentOrdersListAdapter(
				orders,
				{ orderRef -> createFavoriteDialog(view, orderRef) },
				{ selectedOrder -> initializeRecentOrdersListReorderClicked(view, selectedOrder) },
				{ selectedOrder ->
					renderOrderDetails(
						view,
						inflater,
						parentFragmentManager,
						selectedOrder.id,
						selectedOrder.orderref,
						selectedOrder.readytime,
					)
				}
			)
			recentOrdersList.adapter = recentOrdersAdapter

			// A new GravitySnapHelper is attached on each emission and snaps items to the start
			// edge
			val snapHelper = GravitySnapHelper(Gravity.START)
			snapHelper.attachToRecyclerView(recentOrdersList)
		} else {
			recentOrdersList.visibility = View.GONE
			if (viewModel.mCurrentUser.value != null) {
				view.findViewById<TextView>(R.id.recent_orders_placeholder_text).text = "You do not have any recent orders"
			} else {
				view.findViewById<TextView>(R.id.recent_orders_placeholder_text).text = "Log in to view your recent orders"
			}
			recentOrdersPlaceholder.visibility = View.VISIBLE
		}
	}

	/**
	 * With an open basket the user first confirms replacing it. The favorite id is passed as null,
	 * so continueReOrder takes the recent-order branch
	 */
	private fun initializeRecentOrdersListReorderClicked(view: View, selectedOrder: RecentOrder) {
		if (viewModel.mCurrentBasket.value != null) {
			promptForReOrder(view, viewModel.mCurrentBasket.value,  selectedOrder, null)
		} else {
			reorderRecent(view, selectedOrder)
		}
	}

	/**
	 * Same pattern as the recent orders row: the adapter gets a remove callback and a reorder
	 * callback that takes an order id
	 */
	private fun initializeFavoritesList(view: View, favorites: List<Favorite>?) {

		val favoritesList = view.findViewById<RecyclerView>(R.id.recycler_favorites)
		val recentOrdersPlaceholder = view.findViewById<CardView>(R.id.favorites_placeholder)
		if (favorites != null && favorites.size > 0) {
			favoritesList.visibility = View.VISIBLE
			recentOrdersPlaceholder.visibility = View.GONE
			favoritesList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
			val favoritesAdapter = FavoriteListAdapter(
				favorites,
				{ favorite -> promptForRemoveFavorite(view, favorite) },
				{ orderId: String -> initializeFavoritesListReorderClicked(view, orderId) }
			)
			favoritesList.adapter = favoritesAdapter

			val snapHelper = GravitySnapHelper(Gravity.START)
			snapHelper.attachToRecyclerView(favoritesList)
		} else {
			favoritesList.visibility = View.GONE
			if (viewModel.mCurrentUser.value != null) {
				view.findViewById<TextView>(R.id.favorites_placeholder_text).text = "You have not added any favorites"
			} else {
				view.findViewById<TextView>(R.id.favorites_placeholder_text).text = "Log in to view your favorites"
			}
			recentOrdersPlaceholder.visibility = View.VISIBLE
		}
	}

	/**
	 * Mirrors the recent-order path with the recent order null, so continueReOrder takes the
	 * favorite branch
	 */
	private fun initializeFavoritesListReorderClicked(view: View, orderId: String) {
		if (viewModel.mCurrentBasket.value != null) {
			promptForReOrder(view, viewModel.mCurrentBasket.value, null,  orderId)
		} else {
			reorderFavorite(view, orderId)
		}
	}

	/**
	 * Each entry pairs a group key with its rewards. The adapter reports only the tapped position,
	 * and renderRedeemRewardModal reads it back from mRewardsGrouped
	 */
	private fun initializeRewardsList(view: View, rewardsGrouped: List<Pair<String, List<Reward>>>?) {

		val rewardsList = view.findViewById<RecyclerView>(R.id.recycler_rewards)
		val recentOrdersPlaceholder = view.findViewById<CardView>(R.id.rewards_placeholder)

		if (!rewardsGrouped.isNullOrEmpty()) {
			rewardsList.visibility = View.VISIBLE
			recentOrdersPlaceholder.visibility = View.GONE
			rewardsList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
			val rewardsAdapter = RewardsListAdapter(rewardsGrouped) { position: Int -> renderRedeemRewardModal(view, parentFragmentManager, position) }
			rewardsList.adapter = rewardsAdapter

			val snapHelper = GravitySnapHelper(Gravity.START)
			snapHelper.attachToRecyclerView(rewardsList)
		} else {
			rewardsList.visibility = View.GONE
			if (viewModel.mCurrentUser.value != null) {
				view.findViewById<TextView>(R.id.rewards_placeholder_text).text = "You do not have any rewards"
			} else {
				view.findViewById<TextView>(R.id.rewards_placeholder_text).text = "Log in to view your rewards"
			}
			recentOrdersPlaceholder.visibility = View.VISIBLE
		}
	}

	/**
	 * Fills the bundle from the first reward of the tapped group. rewardStacked is true when the
	 * group holds more than one reward. position must still index a non-empty group in the current
	 * mRewardsGrouped value, or get, first or the !! throws
	 */
	fun renderRedeemRewardModal(view: View, parentFragmentManager: FragmentManager, position: Int) {
		val alert = RewardDetails()
		val bundle = Bundle()
		val groupedRewards: List<Pair<String, List<Reward>>>?  = viewModel.mRewardsGrouped.value
		val selectedReward : Reward? = groupedRewards?.get(position)?.second?.first()
		bundle.putInt("position", position)
		bundle.putString("rewardType", "Reward")
		bundle.putString("rewardName", selectedReward?.name)
		bundle.putString("rewardTerms", selectedReward?.terms_and_conditions)
		bundle.putString("rewardDescription", selectedReward?.description)
		bundle.putString("rewardImage", selectedReward?.reward_image?.full)
		bundle.putString("rewardExpiration", selectedReward?.expires_at)
		bundle.putString("rewardCredential", selectedReward?.credential_identifier)
		bundle.putBoolean("rewardStacked", viewModel.mRewardsGrouped.value?.get(position)?.second?.size!! > 1)
		bundle.putString("loyaltyNumber",  viewModel.mPiadaPointsNumber.value)
		alert.arguments = bundle
		alert.show(parentFragmentManager, "Info")
	}

	/**
	 * Sends both the id and the orderref to the view model, then calls setLoader with false
	 */
	fun reorderRecent(view: View, order: RecentOrder) {
		viewModel.reorderRecent(order.id,order.orderref)
		val mainActivity = activity as TabActivity?
		mainActivity?.setLoader(view, false)
	}

	fun reorderFavorite(view: View, favoriteId: String) {
		viewModel.reorderFavorite(favoriteId)
		val mainActivity = activity as TabActivity?
		mainActivity?.setLoader(view, false)
	}

	/**
	 * Shows nothing unless the basket has a location name and no continue dialog is open. Back and
	 * outside touches cannot close the dialog, so one of its buttons must be used. navigate
	 * decides whether cancelling also opens the locations screen
	 */
	fun promptForContinue(view: View, basket: Basket?, navigate: Boolean) {
		val builder = AlertDialog.Builder(view.context)
		val headingTxt: String? = basket?.location?.name
		if (basket?.location?.name != null && headingTxt != null && !continueOrderAlertShown) {
			builder.setMessage("It looks like you started an order at " + (basket?.location?.name ?: "") + ". Would you like to continue it?")
				.setCancelable(false)
				.setPositiveButton("Yes") { dialog, id ->
					continueOrder(view)
				}
				.setNegativeButton("Cancel Order") { dialog, id ->
					if (navigate) {
						cancelOrderWithNav(dialog)
					} else {
						cancelOrder(dialog)
					}
				}
			val alert: AlertDialog = builder.create()
			alert.setTitle("Continue Order?")
			alert.show()
			// Set only after show(), and only in this branch, so a skipped prompt does not block a
			// later one
			continueOrderAlertShown = true

			val okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
			okButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
			val cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
			cancelButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
			val alertTitle: TextView? = alert.findViewById(R.id.alertTitle)
			alertTitle?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
		}
	}

	/**
	 * Clears the basket through the view model, closes the dialog and lets a later continue prompt
	 * show again
	 */
	fun cancelOrder(dialog: DialogInterface) {
		viewModel.clearBasket()
		dialog!!.cancel()
		continueOrderAlertShown = false
	}

	/**
	 * Same as cancelOrder, then opens the locations screen so a new order can start there
	 */
	fun cancelOrderWithNav(dialog: DialogInterface) {
		viewModel.clearBasket()
		dialog.cancel()
		continueOrderAlertShown = false
		findNavController().navigate(R.id.action_title_to_locations)
	}

	/**
	 * setRestaurant runs before navigating to the menu, and the directions pass true to the menu
	 * destination. The flag is reset after the navigation call
	 */
	fun continueOrder(view: View) {
		val mainActivity = activity as TabActivity?
		mainActivity?.setLoader(view, false)

		viewModel.setRestaurant()
		val popminis = OrderingDirections.actionTitleToMenu(true)
		Navigation.findNavController(view).navigate(popminis)
		continueOrderAlertShown = false
	}

	/**
	 * Asks whether to replace the open basket: Yes runs continueReOrder with whichever of
	 * recentOrder or favoriteOrder is set, and No only closes. Without a basket location name no
	 * dialog appears and the tap has no effect
	 */
	fun promptForReOrder(view: View, basket: Basket?, recentOrder: RecentOrder?, favoriteOrder: String?) {
		val builder = AlertDialog.Builder(view.context)
		val headingTxt: String? = basket?.location?.name
		if (basket?.location?.name != null && headingTxt != null) {
			builder.setMessage("It looks like you've already started an order at " + (basket?.location?.name ?: "") + ". Press Yes to cancel that order and start a new one with the selected order.")
				.setCancelable(false)
				.setPositiveButton("Yes") { dialog, id ->
					continueReOrder(view, recentOrder, favoriteOrder)
				}
				.setNegativeButton("No") { dialog, id ->
					cancelReOrder(dialog)
				}
			val alert: AlertDialog = builder.create()
			alert.setTitle("Cancel Current Order?")
			alert.show()

			val okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
			okButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
			val cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
			cancelButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
			val alertTitle: TextView? = alert.findViewById(R.id.alertTitle)
			alertTitle?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
		}
	}

	fun cancelReOrder(dialog: DialogInterface) {
		dialog!!.cancel()
	}

	/**
	 * favoriteId takes priority when both are set. With neither set, nothing happens
	 */
	fun continueReOrder(view: View, recentOrder: RecentOrder?, favoriteId: String?) {
		if (favoriteId != null) {
			reorderFavorite(view, favoriteId)
		} else if (recentOrder != null ){
			reorderRecent(view, recentOrder)
		}
	}

	/**
	 * Closes the dialog first, then asks the view model to create the favorite from orderref with
	 * the typed name, which may be empty
	 */
	fun setRecentOrderAsFavorite(dialog: DialogInterface, view: View, orderref: String, description: String) {
		dialog!!.cancel()
		viewModel.createFavorite(orderref, description)
	}

	fun cancelFavoriteDialog(dialog: DialogInterface) {
		dialog!!.cancel()
	}

	/**
	 * The layout is inflated with a null parent because the AlertDialog supplies its own
	 * container. The name field has the id promo_code in that layout. Unlike the other dialogs
	 * here, this one can be cancelled by back or an outside touch
	 */
	fun createFavoriteDialog(view: View, orderref: String) {
		val builder = AlertDialog.Builder(view.context)
		val inflater = layoutInflater;
		builder.setTitle("Give this order a nice new name")
		val dialogLayout = inflater.inflate(R.layout.partial_favorite_dialog, null);
		val editText  = dialogLayout.findViewById<EditText>(R.id.promo_code)
		builder.setView(dialogLayout);
		builder.setCancelable(true)
			.setPositiveButton("Add") { dialog, id ->
				setRecentOrderAsFavorite(dialog, view, orderref, editText.text.toString())
			}
			.setNegativeButton("Cancel") { dialog, id ->
				cancelFavoriteDialog(dialog)
			}

		val dialog: AlertDialog = builder.create()
		dialog.show()

		val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
		okButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
		val cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
		cancelButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
		val alertTitle: TextView? = dialog.findViewById(R.id.alertTitle)
		alertTitle?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
	}


	/**
	 * Puts the favorite's name in the question. Yes removes it by id, and continueRemoveFavorite
	 * ignores a null id
	 */
	fun promptForRemoveFavorite(view: View, favoriteOrder: Favorite) {
		val builder = AlertDialog.Builder(view.context)
		builder.setMessage("Are you sure you want to remove your favorite '" + favoriteOrder.name + "'?" )
			.setCancelable(false)
			.setPositiveButton("Yes") { dialog, id ->
				continueRemoveFavorite(view, favoriteOrder.id)
			}
			.setNegativeButton("No") { dialog, id ->
				cancelRemoveFavorite(dialog)
			}
		val alert: AlertDialog = builder.create()
		alert.setTitle("Remove Favorite?")
		alert.show()

		val okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE)
		okButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
		val cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
		cancelButton?.setTextAppearance(view.context, R.style.pDialogBtnText)
		val alertTitle: TextView? = alert.findViewById(R.id.alertTitle)
		alertTitle?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
	}

	fun cancelRemoveFavorite(dialog: DialogInterface) {
		dialog!!.cancel()
	}

	fun continueRemoveFavorite(view: View, favoriteId: String?) {
		if (favoriteId != null) {
			removeFavoriteById(view, favoriteId)
		}
	}

	/**
	 * Opens OrderDetails with originScreen home and targets this fragment with
	 * ADDED_FAVORITE_CODE. Any result it sends back through the target fragment makes
	 * onActivityResult show the added-to-favorites snack and fetch favorites again
	 */
	fun renderOrderDetails(
		view: View,
		inflater: LayoutInflater,
		parentFragmentManager: FragmentManager,
		id: String,
		orderRef: String,
		readytime: String
	) {
		val alert = OrderDetails()
		val bundle = Bundle()
		bundle.putString("id", id)
		bundle.putString("orderRef", orderRef)
		bundle.putString("originScreen", "home")
		bundle.putString("orderReadyTime", readytime)
		alert.arguments = bundle
		alert.setTargetFragment(this, ADDED_FAVORITE_CODE)
		alert.show(parentFragmentManager, "Info")
	}

	/**
	 * Passes an empty callback, so nothing here reacts when the removal completes
	 */
	fun removeFavoriteById(view: View, id: String) {
		viewModel.removeFavoriteById(id, { })
	}

	/**
	 * This dialog and the next two share the tag Ordering and DISMISS_OPT_IN_CODE, so any result
	 * they send back leads to onDismissedDialog
	 */
	fun renderPiadaGivesDialog(view: View, inflater: LayoutInflater, parentFragmentManager: FragmentManager) {
		val alert = PiadaGivesDialog()
		val bundle = Bundle()
		bundle.putString("originScreen", "home")
		alert.arguments = bundle
		alert.setTargetFragment(this, DISMISS_OPT_IN_CODE)
		alert.show(parentFragmentManager, "Ordering")
	}

	/**
	 * Opened for the holiday popover event with the same origin and request code as the other
	 * opt-in dialogs
	 */
	fun renderHolidayBonusDialog(view: View, inflater: LayoutInflater, parentFragmentManager: FragmentManager) {
		val alert = MarketingPopoverDialog()
		val bundle = Bundle()
		bundle.putString("originScreen", "home")
		alert.arguments = bundle
		alert.setTargetFragment(this, DISMISS_OPT_IN_CODE)
		alert.show(parentFragmentManager, "Ordering")
	}

	/**
	 * Called only from the promptForLoyaltyOptIn observer, after it has set
	 * mLoyaltyPromptDisplayed
	 */
	fun renderLoyaltyOptInDialog(view: View, inflater: LayoutInflater, parentFragmentManager: FragmentManager) {
		val alert = LoyaltyOptInDialog()
		val bundle = Bundle()
		bundle.putString("originScreen", "home")
		alert.arguments = bundle
		alert.setTargetFragment(this, DISMISS_OPT_IN_CODE)
		alert.show(parentFragmentManager, "Ordering")
	}

	/**
	 * Inflates the card only when marketing_campaign_layout is not yet in the view, so repeated
	 * events reuse one card. The click listener is set again each time, so it carries the latest
	 * mode
	 */
	fun renderMarketingCard(view: View, inflater: LayoutInflater, parentFragmentManager: FragmentManager, mode: String?) {
		var marketingCard = view.findViewById<ConstraintLayout>(R.id.marketing_campaign_layout)
		if (marketingCard == null) {
			val container = view.findViewById <LinearLayout> (R.id.marketing_campaign_container)
			val marketingView = inflater.inflate(R.layout.partial_marketing_campaign_card, container, false)
			val headline = marketingView.findViewById<TextView>(R.id.campaign_headline_2)
			val builder = SpannableStringBuilder()
			val redColor = resources.getColor(R.color.gold)
			val spanColor = ForegroundColorSpan(redColor)
			val startIndex = builder.length
			builder.append("Reward")
			// SPAN_INCLUSIVE_EXCLUSIVE over "Reward" colours only that word. " Yourself", appended
			// at the span's end, stays plain
			builder.setSpan(spanColor, startIndex, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
			builder.append(" Yourself")
			headline.text = builder
			val body = marketingView.findViewById<TextView>(R.id.campaign_body)
			body.text = "This holiday season, we're giving $10 in Sample Eatery rewards for every $25 in gift cards purchased in-store or via the app through " + viewModel.mHolidayCampaign.value?.prettyEndDate()
			container.addView(marketingView)
			// Looked up again after addView, because the id lives inside the inflated layout
			marketingCard  = view.findViewById(R.id.marketing_campaign_layout)
		}
		marketingCard.setSingleClickListener  {
			marketingCardTapped(view, inflater, parentFragmentManager, mode)
		}

	}

	/**
	 * In "default" mode, a user with an email opens the entry page in the web view, with the email
	 * URL-encoded as a query parameter. Without a user or email, a red snackbar asks the user to
	 * log in. Any other mode, null included, opens the Instagram profile
	 */
	fun munchButtonTapped(view: View, inflater: LayoutInflater, parentFragmentManager: FragmentManager, mode: String?) {
		if (mode == "default") {
			val currentUser = viewModel.mCurrentUser.value
			if (currentUser != null && currentUser.email != null) {
				val url = "https://sampleeatery.example/munch-madness-entry?app=true&email=" + Uri.encode(currentUser.email)
				popMunchWebView(view, inflater, parentFragmentManager, url)
			} else {
				val snackbar = Snackbar.make(view, "You must be logged in to enter", Snackbar.LENGTH_LONG)
				snackbar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.colorPrimaryRed))
				snackbar.setTextColor(ContextCompat.getColor(view.context, R.color.white))
				snackbar.show()
			}
		} else {
			openInstragram(view, inflater, parentFragmentManager)
		}
	}

	/**
	 * Ignores its arguments and asks the activity to rootNavigate with the wallet and walletScreen
	 * ids
	 */
	fun  marketingCardTapped(view: View, inflater: LayoutInflater, parentFragmentManager: FragmentManager, mode: String?) {
		val activity = activity as TabActivity?
		activity?.rootNavigate(R.id.wallet, R.id.walletScreen)
	}

	/**
	 * Tries the Instagram app first by fixing the intent's package. When no activity matches, it
	 * falls back to an unpinned view intent for the web profile
	 */
	fun openInstragram(view: View, inflater: LayoutInflater, parentFragmentManager: FragmentManager) {
		val uri: Uri = Uri.parse("https://instagram.com/_u/sampleeatery")
		val likeIng = Intent(Intent.ACTION_VIEW, uri)
		likeIng.setPackage("com.instagram.android")
		if (isIntentAvailable(view.context, likeIng)) {
			startActivity(likeIng)
		} else {
			val intentBrowser = Intent(Intent.ACTION_VIEW)
			intentBrowser.data = Uri.parse("https://www.instagram.com/sampleeatery")
			startActivity(intentBrowser)
		}

	}

	private fun isIntentAvailable(ctx: Context, intent: Intent): Boolean {
			val packageManager: PackageManager = ctx.getPackageManager()
			// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are
			// the ones startActivity resolves for an implicit intent
			val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
			return list.size > 0
		}

	/**
	 * When the card was never inflated, findViewById returns null and nothing changes
	 */
	fun hideMarketingCampaignCard( view: View ) {
		val card = view.findViewById<ConstraintLayout>(R.id.marketing_campaign_layout)
		card?.visibility = View.GONE
	}

	/**
	 * Builds the web view directions with the url as argument and calls setLoader with false
	 * before navigating
	 */
	fun popMunchWebView(view: View, inflater: LayoutInflater, parentFragmentManager: FragmentManager, url: String) {
		val popupWebview = OrderingDirections.actionOrderingToWebview(url)
		val mainActivity = activity as TabActivity?
		mainActivity?.setLoader(view, false)
		Navigation.findNavController(view).navigate(popupWebview)
	}

	/**
	 * Branches only on requestCode. resultCode and data are not read, so a dialog gets the same
	 * follow-up however it was closed
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == DISMISS_OPT_IN_CODE) {
			onDismissedDialog()
		} else if (requestCode == ENROLL_OPT_IN_CODE) {
			(activity as TabActivity?)?.popSnack("You have been enrolled.", false)
		} else if (requestCode == LOYALTY_OPT_IN_CODE) {
			(activity as TabActivity?)?.popSnack("Welcome to new rewards!", false)
		} else if (requestCode == ADDED_FAVORITE_CODE) {
			(activity as TabActivity?)?.popSnack("Order has been added to favorites.", false)
			viewModel.getFavorites()
		} else if (requestCode == CANCEL_ORDER_CODE) {
			onOrderCancelled()
		}
	}

	/**
	 * Refreshes recent orders, then shows a snack with true as its second argument, where the
	 * other snacks here pass false
	 */
	fun onOrderCancelled() {
		viewModel.getRecentOrders()
		(activity as TabActivity?)?.popSnack("Order has been cancelled.", true)
	}

	/**
	 * Reloads the current user after one of the opt-in or marketing dialogs reports back
	 */
	fun onDismissedDialog() {
		viewModel.getCurrentUser()
	}

	/**
	 * When shown, tints scroll_hidden light blue-grey, highlights part of the banner text, wires
	 * the enroll button and starts the heart bounce. When hidden, scroll_hidden goes back to white
	 */
	fun initializePiadaGivesBanner(view: View, ctx: Context?, show: Boolean) {
		val pgBanner = view.findViewById<RelativeLayout>(R.id.piada_gives_banner)
		val scrollHidden = view.findViewById<FrameLayout>(R.id.scroll_hidden)
		val regbutton = view.findViewById<Button>(R.id.btn_enroll_piada_gives)
		if (show) {
			scrollHidden.setBackgroundColor(view.context.getColor(R.color.lightBlueGrey))
			pgBanner.visibility = View.VISIBLE
			val textView = view.findViewById<TextView>(R.id.piada_gives_banner_text)
			val text: CharSequence = textView.getText()
			val spannableString = SpannableString(text)
			val orange = resources.getColor(R.color.colorPrimaryRed)
			// The range 48 to 60 is fixed in code, so the layout text must be at least 60
			// characters long or setSpan throws IndexOutOfBoundsException
			spannableString.setSpan(
				TextAppearanceSpan(view.context, R.style.bannerHighlight),
				48,
				60,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			)
			textView.setText(spannableString)

			// Each call installs a new click listener that calls setLoader with false and then
			// starts enrollment through the view model
			regbutton.setSingleClickListener {
				(activity as TabActivity?)?.setLoader(view, false)
				viewModel.enrollUser()
			}

			animateBounce(view, ctx)

		} else {
			pgBanner.visibility = View.GONE
			scrollHidden.setBackgroundColor(view.context.getColor(R.color.white))
		}
	}

	/**
	 * Moves heart_image between −10 dp and −22 dp: up in 180 ms with deceleration, down in 100 ms
	 * with acceleration. At density 3 that is −30 px to −66 px
	 */
	fun animateBounce(view: View, ctx: Context?) {
		val displayMetrics = Resources.getSystem().displayMetrics
		val density = displayMetrics.density
		val exIcon = view.findViewById<ImageView>(R.id.heart_image)
		val startPoint = -10
		val endPoint = -22
		val offsetStart = startPoint * density
		val offsetEnd = endPoint * density

		// Old animators lose their listeners before end(), so ending them does not start the
		// partner. A repeat call therefore restarts the loop instead of running a second one
		// beside it
		if (animUp != null) {
			val old = animUp!!
			old.removeAllListeners()
			old.end()
			old.cancel()
		}

		if (animDown != null) {
			val old = animDown!!
			old.removeAllListeners()
			old.end()
			old.cancel()
		}

		animUp = ObjectAnimator.ofFloat(exIcon, "translationY", offsetStart, offsetEnd)
		animDown = ObjectAnimator.ofFloat(exIcon, "translationY", offsetEnd, offsetStart)

		animUp!!.duration = 180
		animDown!!.duration = 100
		animUp!!.interpolator = DecelerateInterpolator()
		animDown!!.interpolator = AccelerateInterpolator()
		bouncedUp = !bouncedUp

		animUp!!.addListener(object : Animator.AnimatorListener {
			override fun onAnimationRepeat(p0: Animator) {

			}

			// Starts the downward move right after the rise
			override fun onAnimationEnd(p0: Animator) {
				animDown!!.start()
			}

			override fun onAnimationCancel(p0: Animator) {

			}

			override fun onAnimationStart(p0: Animator) {

			}
		})

		// Bounces come in pairs: a short pause between the two, a long one before the next pair
		animDown!!.addListener(object : Animator.AnimatorListener {
			override fun onAnimationRepeat(p0: Animator) {

			}

			override fun onAnimationEnd(p0: Animator) {

				// Example: the first call sets bouncedUp to true, so the first drop waits 5000 ms
				// and flips it to false. The next drop waits only 80 ms and flips it back.
				// startDelay stays on animUp until it is set again
				if (bouncedUp) {
					animUp!!.startDelay = 5000
					animUp!!.start()
				} else {
					animUp!!.startDelay = 80
					animUp!!.start()
				}
				bouncedUp = !bouncedUp
			}

			override fun onAnimationCancel(p0: Animator) {

			}

			override fun onAnimationStart(p0: Animator) {

			}
		})
		// The first rise starts at once, since a new animator has a startDelay of zero
		animUp!!.start()
	}

	/**
	 * Shows a long green snackbar with white text on the given view
	 */
	fun popUserEnrolled(view: View) {
		val mPramoSuccessSnack = Snackbar.make(view, "You have been enrolled.", Snackbar.LENGTH_LONG)
		mPramoSuccessSnack.setBackgroundTint(
			ContextCompat.getColor(
				view.context,
				R.color.green
			)
		)
		mPramoSuccessSnack.setTextColor(ContextCompat.getColor(view.context, R.color.white))
		mPramoSuccessSnack.show()
	}

}
