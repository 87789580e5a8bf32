/*
 * Holds the ordering screen's state in LiveData fields and fills them through the shared data
 * provider, mostly by passing callbacks that post results back. Construction starts a chain: it
 * requests the user, the basket and the global app message. A found user then triggers the loyalty
 * prompt and either the holiday popover or the roundup prompt, and loads favorites, rewards,
 * recent orders and notifications. Recent orders feed the pending-pickup list. The reorder methods
 * rebuild the basket before signalling navigation to the bag. Each Event-wrapped field is exposed
 * through a read-only LiveData getter, while the other fields are public mutable LiveData or plain
 * lists.
 */
package com.selnonex.piada.ui.ordering

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.AppMessage
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.Campaign
import com.selnonex.piada.data.models.ContentImage
import com.selnonex.piada.data.models.Favorite
import com.selnonex.piada.data.models.OrderDetail
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.data.models.User
import com.selnonex.piada.helpers.Event
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class OrderingViewModel(application: Application) : AndroidViewModel(application)  {

    private val context = getApplication<Application>().applicationContext
    /**
     * All requests and stored flags in this class go through this one provider instance, obtained
     * with the application context.
     */
    internal val dataProviderS: DataProviderSingleton = DataProviderSingleton.getInstance(context)

	// TODO refactor these to use Event
    var mFavorites: List<Favorite> = emptyList()
    /**
     * Observers read favorites here: getFavorites posts the sorted list and removeFavoriteById
     * replaces it with a filtered copy. mFavorites above is only reset to empty by resetData.
     */
    var mFavoritesLiveData = MutableLiveData<List<Favorite>>()

    var mRecentOrders: List<RecentOrder> = emptyList()
    /**
     * Posted on load, then posted again each time a missing vendor name is filled in.
     * mRecentOrders, like mFavorites, is only set by resetData.
     */
    var mRecentOrdersLiveData = MutableLiveData<List<RecentOrder>>()

    var mRewards = MutableLiveData<List<Reward>>()
    /**
     * Each pair holds a group key built by getRewards and the rewards sharing that key.
     */
    var mRewardsGrouped = MutableLiveData<List<Pair<String, List<Reward>>>>()
    /**
     * Unread notification count. It is 0 at start, after a failed request and after resetData.
     */
    var mUnreadNotifications = MutableLiveData<Int>()

	// Basics
    var mCurrentUser = MutableLiveData<User?>()
    var mCurrentBasket = MutableLiveData<Basket?>()
    var bagQuantity = MutableLiveData<Int>()
    /**
     * Holds the loaded user's loyalty_id.
     */
    var mPiadaPointsNumber = MutableLiveData<String?>()

	/**
	 * Two methods post here. setHolidayBonusRunning posts "active" or "inactive", and
	 * calculateMarketingCampaignMode posts one of its computed modes, so the call that runs last
	 * decides what observers see.
	 */
	var mMarketingCampaignMode = MutableLiveData<Event<String>>()
	val marketingCampaignMode: LiveData<Event<String>>
        get() = mMarketingCampaignMode

	/**
	 * Today's pending pickup orders, sorted by ready time, starting as an empty list.
	 */
	var mPendingPickupOrders = MutableLiveData<List<RecentOrder>>()

    var mHolidayBonusRunning = MutableLiveData<Boolean>()
    /**
     * Last campaign returned by the provider. getHolidayBonusRunning checks today against its
     * start and end dates.
     */
    var mHolidayCampaign: MutableLiveData<Campaign> = MutableLiveData<Campaign>()
	private val mShowHolidayPopover = MutableLiveData<Event<Boolean>>()
	val showHolidayPopover: LiveData<Event<Boolean>>
        get() = mShowHolidayPopover

    var mHasRunApp = MutableLiveData<Boolean>()
    /**
     * False at start. Set true once awaitBasket or getCurrentBasket has delivered a basket, or
     * when setOrderPrompted is called.
     */
    var mInitialOrderContinuePrompted = MutableLiveData<Boolean>()
    var mFetchingAppMessage = MutableLiveData<Boolean>()
    var mHeroContent = MutableLiveData<ContentImage?>()
    /**
     * Set true when the global message request ends, on success or on error.
     */
    var mAppMessageLoaded = MutableLiveData<Boolean>()

	// global app message to show in a modal
	private val mGlobalAppMessage = MutableLiveData<Event<AppMessage?>>()
	val globalAppMessage: LiveData<Event<AppMessage?>>
		get() = mGlobalAppMessage

	// used to show opt-in to Piada gives roundups
	private val mPromptForRoundUp = MutableLiveData<Event<Boolean>>()
	val promptForRoundUp: LiveData<Event<Boolean>>
		get() = mPromptForRoundUp

	// used to provide option to enroll in Piada Gives
	internal val mPromptForOptIn = MutableLiveData<Event<Boolean>>()
	val promptForOptIn: LiveData<Event<Boolean>>
		get() = mPromptForOptIn

	// used to display prompt to turn on Piada Points auto-redemption
	private val mPromptForLoyaltyOptIn = MutableLiveData<Event<Boolean>>()
	val promptForLoyaltyOptIn: LiveData<Event<Boolean>>
        get() = mPromptForLoyaltyOptIn

	internal val mNavigateToBag = MutableLiveData<Event<String>>()
	val navigateToBag: LiveData<Event<String>>
		get() = mNavigateToBag

	// Error handling/alert events
    var mErrorTitle = MutableLiveData<String?>()
	internal val mErrorResponse = MutableLiveData<Event<String>>()
	val errorResponse: LiveData<Event<String>>
        get() = mErrorResponse

	private val mRecentOrdersLoading = MutableLiveData<Event<Boolean>>()
	val recentOrdersLoading: LiveData<Event<Boolean>>
        get() = mRecentOrdersLoading

	private val mUserEnrolled = MutableLiveData<Event<String>>()
	val userEnrolled: LiveData<Event<String>>
		get() = mUserEnrolled

    var mBasketUpdated = MutableLiveData<Boolean>()
    var mLoyaltyPromptDisplayed = MutableLiveData<Boolean>()

    init {
		// Defaults are set before any request starts, so observers attached later begin from an
		// empty pending list and a zero unread count.
		mInitialOrderContinuePrompted.value = false

		mPendingPickupOrders.value = ArrayList()
		mUnreadNotifications.value = 0

		// trigger customer logic
		getCurrentUser()
		getCurrentBasket()

		if (this.mAppMessageLoaded.value != true) {
			// At construction nothing has set mAppMessageLoaded yet, so this check passes and the
			// message request always starts here.
			getGlobalAppMessage()
		}
	}

	// check to see if Holiday Bonus campaign is running
    fun getHolidayBonusRunning(): Boolean {
		// compare dates
		val today: DateTime = DateTime.now()

		// the campaign is requested asynchronously, the check below uses the last stored campaign
		this.dataProviderS.getHolidayCampaign(
			{ campaign -> this.mHolidayCampaign.value = campaign },
			{ }
		)

		// Both bounds are exclusive, and with no stored campaign the result is false. For example,
		// a campaign from day 1 to day 10 counts as running on day 5 but not on day 1.
		val campaignRunning = mHolidayCampaign.value != null &&
			today > mHolidayCampaign.value!!.start_date &&
			today < mHolidayCampaign.value!!.end_date

		return campaignRunning
	}

	fun setHolidayBonusRunning() {
		// The flag is set with value, which requires the main thread, while the mode is published
		// with postValue.
		val campaignRunning: Boolean = getHolidayBonusRunning()

		this.mHolidayBonusRunning.value = campaignRunning

		// also set the marketingCampaignMode
		if (campaignRunning == true) {
			this.mMarketingCampaignMode.postValue(Event("active"))
		} else {
			this.mMarketingCampaignMode.postValue(Event("inactive"))
		}
	}

	// check on first load
    fun getUserRunAppBefore() {
		val runApp = this.dataProviderS.userHasRunAppBefore()
		// Reads a stored flag synchronously and sets it with value, so this method needs the main
		// thread.
		this.mHasRunApp.value = runApp
	}

    fun getGlobalAppMessage() {
		// Both outcomes mark the message as loaded and post an event. On error the event carries
		// null, so observers must handle an absent message.
		this.dataProviderS.getGlobalAppMessage(
			onComplete = {
				mAppMessageLoaded.postValue(true)
				mGlobalAppMessage.postValue(Event(it))
			},
			onError = {
				mGlobalAppMessage.postValue(Event(null))
				mAppMessageLoaded.postValue(true)
			}
		)
	}


	fun getCurrentUser() {
		// The holiday check runs once, before the user request. Its result chooses between the
		// holiday popover and the roundup prompt in both branches below.
		var holidayBonusRunning = getHolidayBonusRunning()

		// viewModelScope dispatches on the main thread, so the direct value assignment below is
		// allowed.
		viewModelScope.launch {
            val user = this@OrderingViewModel.dataProviderS.getCurrentUser()
			if (user != null) {
				mCurrentUser.postValue(user)

				// set user's loyalty Id as piada points number
				mPiadaPointsNumber.value = user.loyalty_id

				// set up loyalty prompt
				requireLoyaltyOptInPrompt(user)

				// setHolidayBonusRunning must come first, because requireHolidayGiftcardPopover
				// reads the mHolidayBonusRunning flag it sets.
				if (holidayBonusRunning) {
					setHolidayBonusRunning()

					requireHolidayGiftcardPopover()
				} else {
					promptRoundUp()
				}

				// The four list loads start only once a user is known, and each one posts on its
				// own.
				getFavorites()
				getRewards()
				getRecentOrders()
				getNotifications()
			} else {
				// With no current user, the provider stores one from auth data. The holiday and
				// roundup prompts run even if that yields null, but the loyalty prompt and the
				// list loads need a user.
				this@OrderingViewModel.dataProviderS.persistUserFromAuth(
					onComplete = { storedUser: User? ->
						if (storedUser != null) {
							mCurrentUser.postValue(storedUser)
							mPiadaPointsNumber.postValue(storedUser.loyalty_id)
							requireLoyaltyOptInPrompt(storedUser)
						}
						if (holidayBonusRunning) {
							setHolidayBonusRunning()

							requireHolidayGiftcardPopover()
						} else {
							promptRoundUp()
						}
						if (storedUser != null) {
							getFavorites()
							getRewards()
							getRecentOrders()
							getNotifications()
						}
					},
					onError =  {
					}
				)
			}
		}
	}

	fun promptRoundUp() {
		// Posts true only when the stored dismissed flag is false. Any other value posts false.
		this.dataProviderS.getUserDismissedPiadaGivesRoundup({
			if (it == false) {
				this.mPromptForRoundUp.postValue(Event(true))
			} else {
				this.mPromptForRoundUp.postValue(Event(false))
			}
		})
	}

	/**
	 * The opt-in prompt is posted true only when the user has neither dismissed it nor enabled the
	 * opt-in setting.
	 */
	fun requirePiadaGivesPrompt(user: User) {
		var piadaGivesEnabled = user.getUserSetting("piada_gives_opt_in")

		// ignore the opt-in during holiday promo
		if (this.mHolidayBonusRunning.value != true) {
			// While the holiday bonus flag is true, nothing is posted at all, so promptForOptIn
			// keeps its previous event.
			dataProviderS.getUserDismissedPiadaGivesPrompt({ dismissed ->
				if (!dismissed && !piadaGivesEnabled) {
					mPromptForOptIn.postValue(Event(true))
				} else {
					mPromptForOptIn.postValue(Event(false))
				}
			})
        }
    }

    fun requireLoyaltyOptInPrompt(user: User) {
        val autoRedeemRewardsOn = user.getUserSetting("auto_redeem_reward")
        val autoRedeemedOptedInAt = user.getUserSetting("auto_redeem_reward_opted_in_at")

        // A prompt is needed when auto-redeem is on but no opt-in is recorded. For example, on
        // with no opt-in gives true, while on with an opt-in, or off, gives false.
        val promptRequired = autoRedeemRewardsOn && !autoRedeemedOptedInAt

        mPromptForLoyaltyOptIn.postValue(Event(promptRequired))
    }

	// show holiday gift card popover unless the user dismissed it
	fun requireHolidayGiftcardPopover() {
		// This reads the flag set by setHolidayBonusRunning. Outside the campaign it posts false
		// without asking the provider.
		if (mHolidayBonusRunning.value == true) {
			dataProviderS.getUserDismissedHolidayPopover({
				if (it == false) {
					mShowHolidayPopover.postValue(Event(true))
				} else {
					mShowHolidayPopover.postValue(Event(false))
				}
			})
		} else {
			mShowHolidayPopover.postValue(Event(false))
		}
	}

	/**
	 * Uses postValue throughout, so it may be called from any thread. The basket, loyalty number
	 * and campaign fields are left unchanged.
	 */
	fun resetData() {
		mCurrentUser.postValue(null)
		mFavorites = emptyList()
		mFavoritesLiveData.postValue(mFavorites)
		mRecentOrders = emptyList()
		mRecentOrdersLiveData.postValue(mRecentOrders)
		mPendingPickupOrders.postValue(ArrayList())
		mRewards.postValue(null)
		mUnreadNotifications.postValue(0)
		mPromptForOptIn.postValue(Event(false))
		mPromptForLoyaltyOptIn.postValue(Event(false))
		mRewardsGrouped.postValue(emptyList())
	}

	fun getHeroContent() {
		// The holder is passed to the handler. On error, its current element (null if nothing was
		// stored) is published together with a generic error.
		val img = Ref.ObjectRef<ContentImage?>()
		this.dataProviderS.getFeatureImage("home",
			HeroContentHandler(img, this),
			{
				this.mHeroContent.value = img.element
				this.mErrorTitle.postValue("Error")
				this.mErrorResponse.postValue(Event("We are currently experiencing technical difficulties. Please try again later."))
			}
		)
	}

	fun setRestaurant() {
		// Does nothing when there is no basket or the basket has no location.
		if (mCurrentBasket.value?.location != null) {
			this.dataProviderS.setRestaurant(mCurrentBasket.value?.location!!, false, { })
		}
	}

	fun awaitBasket(onComplete: (Basket?) -> Unit) {
		// A fetched basket, null included, is posted and passed on.
		if (mCurrentBasket.value == null) {
			viewModelScope.launch {
				this@OrderingViewModel.dataProviderS.asyncRequestBasket(
					AwaitBasketHandler(this@OrderingViewModel, onComplete)
				)
			}
		} else {
			// With a cached basket, the callback runs at once, before the count and prompted flag
			// update. bagQuantity is set with value, so this branch needs the main thread.
			onComplete(mCurrentBasket.value!!)
			bagQuantity.value = this.dataProviderS.getBasketCount()
			mInitialOrderContinuePrompted.postValue(true)
		}
	}

	fun getCurrentBasket() {
		// Posts whatever the provider returns, null included, then refreshes the bag count and
		// marks the initial prompt as done. The reorder methods rely on this after building a new
		// basket.
		this.dataProviderS.asyncRequestBasket(
			{
				mCurrentBasket.postValue(it)
				bagQuantity.postValue(this.dataProviderS.getBasketCount())
				this.dataProviderS.checkNotif()
				mInitialOrderContinuePrompted.postValue(true)
			}
		)
	}

	fun setOrderPrompted() {
		// Set with value, so call it on the main thread only.
		mInitialOrderContinuePrompted.value = true
	}

	fun clearBasket() {
		this.dataProviderS.clearBasket()
		// Cleared locally so the next awaitBasket fetches again instead of returning the old
		// basket.
		mCurrentBasket.value = null
	}

	fun getRecentOrders() {
		// Loading is signalled before the request and reset in both outcomes. Vendor-name lookups
		// may still be running when it is reset.
		mRecentOrdersLoading.postValue(Event(true))
		this.dataProviderS.getUserRecentOrders(
			{ orders ->
				if (orders != null) {
					var ordersResponse = orders

					mRecentOrdersLiveData.postValue(ordersResponse)

					// Orders with a vendor id but no name get it from a location lookup. Each
					// answer changes that order in place and reposts the same list object.
					ordersResponse.forEach {
						var order = it

						// Check if vendorname is provided
						if (order.vendorid != null && order.vendorname.isNullOrEmpty()) {
							this.dataProviderS.getLocationById(
								it.vendorid,
								{ location ->
									order.vendorname = location.name
									mRecentOrdersLiveData.postValue(ordersResponse)
								},
								{ }
							)
						}
					}
					// Pending orders are computed from the list as it stands now, so some vendor
					// names may still be missing.
					mRecentOrdersLoading.postValue(Event(false))
					// check for pending orders
					setPendingOrders(ordersResponse)
				} else {
					mRecentOrdersLoading.postValue(Event(false))
					// No orders means no pending pickups, so an empty list replaces any earlier
					// one.
					mPendingPickupOrders.postValue(ArrayList())
				}
			}
		)
    }

	/**
	 * Parses a ready time made of the date digits, a space, then hours and minutes, in the
	 * device's default zone. A string in any other form throws.
	 */
	fun getEpochTimeFromStr(date: String): Long {
		val fmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyyMMdd HH:mm")
		return fmt.parseDateTime(date).millis
	}

	fun setPendingOrders(orders: List<RecentOrder>?) {
		// Filter out the pending pickup orders and post them sorted
		checkForPendingOrders(
			orders,
			{
				if (it != null && it.size > 0) {
					// Sorted ascending, so the earliest ready time comes first. An unparsable
					// readytime throws inside this callback.
					val sortedOrders = it.sortedBy { order -> getEpochTimeFromStr(order.readytime) }
					this.mPendingPickupOrders.postValue(sortedOrders)
				} else {
					// A null or empty result is posted as is, so observers may receive null here.
					this.mPendingPickupOrders.postValue(it)
				}
			},
			{ }
		)
	}

	fun checkForPendingOrders(
		orders: List<RecentOrder>?,
		onComplete: (List<RecentOrder>?) -> Unit,
		onError: (String) -> Unit
	) {
		// Today's orders that are not canceled and not in-store, and only those whose details
		// load (see CheckForPendingOrders.kt). For a null or empty list onComplete never runs and
		// the pending list keeps its previous value.
		viewModelScope.launch {
			// A new Ref.IntRef is created for each call, so separate calls share no counter state.
			com.selnonex.piada.ui.ordering.checkForPendingOrders(orders, Ref.IntRef(), this@OrderingViewModel, onComplete)
		}
	}

	fun getOrderDetails(id: String, onComplete: (OrderDetail) -> Unit) {
		this.dataProviderS.getOrderById(
			id,
			{
				// A null detail is dropped and the error callback is empty, so onComplete may
				// never run.
				if (it != null) {
					onComplete(it)
				}
			},
			{ }
		)
	}

	fun getFavorites() {
        this.dataProviderS.getUserFavorites(
			{ favorites ->
				var usersFaveSorted: List<Favorite>? = null

				// A null response posts null rather than an empty list.
				if (favorites != null) {
					// Highest id (newest) first.
					usersFaveSorted = favorites.sortedWith(FavoriteIdComparator<Favorite>())
				}
				mFavoritesLiveData.postValue(usersFaveSorted)
			}
		)
	}

	fun getRewards() {
		this.dataProviderS.getUserRewards(
		{ rewards ->
			mRewards.value = rewards
			var sortedRewards = HashMap<String, MutableList<Reward>>()

			this.mRewards.value?.forEach {
				// Rewards are grouped by offer_id and campaign_id as text, joined by "_". For
				// example, offer 7 and campaign 12 give the key "7_12".
				if(sortedRewards[it.offer_id.toString() + "_" + it.campaign_id.toString()] == null) {
					sortedRewards[it.offer_id.toString() + "_" + it.campaign_id.toString()] = ArrayList()
				}

				// check expires_at
				if (it.expires_at != null &&
					sortedRewards[it.offer_id.toString() + "_" + it.campaign_id.toString()]?.isNotEmpty() == true &&
					sortedRewards[it.offer_id.toString() + "_" + it.campaign_id.toString()]?.first()?.expires_at != null) {
					val expiration = DateTime.parse(it.expires_at)
					if (expiration.isBefore(DateTime.parse(sortedRewards[it.offer_id.toString() + "_" + it.campaign_id.toString()]?.first()?.expires_at))) {
						// insert at the front of the list
						sortedRewards[it.offer_id.toString() + "_" + it.campaign_id.toString()]?.add(0, it)
					} else {
						// default push
						sortedRewards[it.offer_id.toString() + "_" + it.campaign_id.toString()]?.add(it)
					}
				} else {
					// default push
					sortedRewards[it.offer_id.toString() + "_" + it.campaign_id.toString()]?.add(it)
				}
			}
			// HashMap keeps no defined order, so the groups come out in no particular order.
			this.mRewardsGrouped.value = sortedRewards.toList()
		})
	}

	// Get unread count of notifications
	fun getNotifications() {
		// set unread notifications state
		this.dataProviderS.getPastaPortalNotifications(
			{ notifications ->
				if (notifications != null) {
					// Counts only unread notifications and posts that count, zero when none. A
					// null list leaves the previous count in place.
					val unreadArray = notifications.toMutableList().filter { it.unread }

					if (unreadArray.size > 0) mUnreadNotifications.postValue(unreadArray.size)
					else mUnreadNotifications.postValue(0)
				}
			},
			{ message ->
				mUnreadNotifications.postValue(0)
			}
		)
	}

	//TODO: use event
	fun createFavorite(id: String, description: String) {
		this.dataProviderS.createUserFavorite(
			id,
			description,
			{ favorites ->
				if (favorites != null && favorites.size == 1) {
					// fetch list of favorites
					this.getFavorites()
				}
			},
			{
				this.mErrorTitle.postValue("Could not create favorite")
				this.mErrorResponse.postValue(Event(it))
			}
		)
	}

	fun removeFavoriteById(id: String, onComplete: (Boolean) -> Unit) {
		this.dataProviderS.deleteUserFavorite(
			id,
			{ response ->
				if (this.mFavoritesLiveData.value != null && this.mFavoritesLiveData.value?.size!! > 0) {
					val updatedFaveList = this.mFavoritesLiveData.value?.filter { it.id != id }

					this.mFavoritesLiveData.value = updatedFaveList
				}
				onComplete(true)
			}
		)
	}

	fun reorderRecent(id: String, orderref: String) {
		viewModelScope.launch {

            this@OrderingViewModel.dataProviderS.createBasketFromRecent(
				id,
				orderref,
				{
					// Navigation is posted right after the basket refresh is started, without
					// waiting for its callback.
					getCurrentBasket()
					mNavigateToBag.postValue(Event("bag"))
				},
				{
					// Only the message is posted. Unlike createFavorite, mErrorTitle is left
					// unchanged.
					mErrorResponse.postValue(Event(it))
				}
			)
		}
	}

	fun reorderFavorite(favoriteId: String) {
		viewModelScope.launch {

            this@OrderingViewModel.dataProviderS.createBasketFromFavorite(
				favoriteId,
				{
					getCurrentBasket()
					mNavigateToBag.postValue(Event("bag"))
				},
				{
					mErrorResponse.postValue(Event(it))
				}
			)
		}
    }

	fun resetErrorTitle() {
		// Set with value, so call it on the main thread only.
		this.mErrorTitle.value = null
	}

	fun enrollUser() {
		this.dataProviderS.enrollInPiadaGives(
			onComplete = {
				mUserEnrolled.postValue(Event("Updated"))
				getCurrentUser()
			},
			onError = { message ->
				mErrorResponse.postValue(Event(message))
			}
		)
	}

	fun calculateMarketingCampaignMode() {
		// Default state is inactive
		// compare dates
		val today: DateTime = DateTime.now()

		// All boundaries below are fixed instants parsed with a -0400 offset. Every comparison is
		// strict, so a moment exactly on a boundary falls to the earlier mode.
		val fmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z")

		// start
		val votingStartDate = fmt.parseDateTime("2023-02-20 00:00:00 -0400")

		// end
		val votingEndDate = fmt.parseDateTime("2023-04-06 23:59:59 -0400")
		// end of the preview period
		val votingPreviewEnd = fmt.parseDateTime("2023-03-06 23:59:59 -0400")

		// we are in a campaign at the moment
		val inMarketingCampaign =
			votingStartDate < today && today < votingEndDate

		// voting wrapup & results time
		val votingFinished = fmt.parseDateTime("2023-03-31 23:59:59 -0400")
		// winner revealed
		val winnerSelected = fmt.parseDateTime("2023-04-03 00:00:00 -0400")

		// participants can now vote
		val votingOpen = fmt.parseDateTime("2023-03-27 00:00:00 -0400")

		// determine modes
		var mode: String = "inactive"
		// Checks run latest phase first. After the finish point the mode is votingClosed, or
		// winnerSelected once the reveal point has passed. Otherwise it is votingOpen after voting
		// opens, votingSoon after the preview ends, and default before that. Outside the window
		// the mode stays inactive.
		if (inMarketingCampaign == true) {
			mode = "default"

			if (today > votingFinished) {
				mode = "votingClosed"

				if (winnerSelected < today) {
					mode = "winnerSelected"
				}
			} else if (today > votingOpen) {
				mode = "votingOpen"
			} else if (today > votingPreviewEnd) {
				mode = "votingSoon"
			}

		}

		// Posted to the same field setHolidayBonusRunning writes, so whichever method runs later
		// sets the mode.
		this.mMarketingCampaignMode.postValue(Event(mode))
	}

}
