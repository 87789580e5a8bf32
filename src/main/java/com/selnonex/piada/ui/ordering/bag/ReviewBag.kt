/*
 * Shows the shopping bag for review, with its items, suggested add-on items and a hero header, and
 * moves the user on to checkout. The fragment shares a BagViewModel with its host activity:
 * onCreateView registers observers on that model's data and one-shot events, then asks the model
 * to load upsells, location, basket, user and header image, so each result is drawn by its
 * observer as it arrives. The checkout button sends the user to login or phone-number screens when
 * needed, or into preValidateBasket. preValidateBasket reconciles the basket's time wanted with
 * the earliest ready time, validates the basket and ends in navigation to checkout, sometimes
 * after a dialog. Throughout, TabActivity.setLoader is called with false before a request starts
 * and with true once its result arrives.
 */
package com.selnonex.piada.ui.ordering.bag

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.ApiImage
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.helpers.rgbStringToColor
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel
import com.squareup.picasso.Picasso

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Bag review screen; needs a TabActivity host for its top bar, loader, bag badge and error
 * dialogs, and every call to these is skipped when the host is not a TabActivity.
 */
class ReviewBag : Fragment() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var viewModel: BagViewModel

    /**
     * Latest basket pushed by the mBasket observer.
     */
    var basket: Basket? = null
    /**
     * Stays true for the life of this fragment instance once preValidateBasket has started a
     * time-wanted update, so a later checkout with no time wanted skips straight to navigation.
     */
    var triedToSetTime: Boolean = false
    var upsells: List<MenuItem>? = null

    /**
     * Builds the view model from the activity rather than the fragment, so other screens in the
     * same activity see the same bag data; throws if the fragment is not attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (activity != null) {
            viewModel = ViewModelProviders.of(activity!!).get(BagViewModel::class.java)
        }
        else {
            throw Exception("Invalid Activity")
        }

        // Obtain the FirebaseAnalytics instance
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_ordering_review_bag, container, false)
        (activity as TabActivity?)?.topBarConfig(R.color.transparentGrayClear,
            R.color.white, R.color.white, true,
            false, false, false,
            null, true
        )
        // Checkout gate. A user with no auth token goes on only as an existing guest, and
        // otherwise is sent to the login prompt. An authed user without a contact number is sent
        // to the phone-number screen. Every other user goes to preValidateBasket.
        view.findViewById<Button>(R.id.checkout_btn).setOnClickListener {
            // Determine if the user is authed and has a contact number.
            val authedUser = viewModel.mUser.value
            // Clears any earlier store-offline state before this attempt.
            viewModel.resetStoreOffline()

            if (authedUser == null || authedUser?.auth_token == null) {
                // Not authed
                if (viewModel.mGuestuser.value != null) {
                    this.preValidateBasket(view)
                }
                else {
                    findNavController().navigate(R.id.action_review_to_user_prompt)
                }
            }
            else {
                // Is Authed
                if (authedUser?.contact_number == null) {
                    findNavController().navigate(R.id.action_review_to_phone_number)
                }
                else {
                    this.preValidateBasket(view)
                }
            }
        }

        viewModel.mUpsells.observe(viewLifecycleOwner, Observer { upsells ->
            run {
                buildUpsells(view, upsells)
            }
        })

        // Each basket update refreshes the button, the list and the label. The loader is updated
        // now and again after 100 ms, but both calls are skipped while a checkout navigation is
        // pending, so the loader started by preValidateBasket stays up.
        viewModel.mBasket.observe(viewLifecycleOwner, Observer { mBasket ->
            run {
                basket = mBasket
                if (viewModel.mWaitingToNavigate.value != true) { (activity as TabActivity?)?.setLoader(view, true) }

                MainScope().launch {
                    delay(100)
                    if (viewModel.mWaitingToNavigate.value != true) { (activity as TabActivity?)?.setLoader(view, true) }
                }

                toggleCheckoutBtn(view, mBasket)
                buildBasketList(view, basket)

                if (basket != null) {
                    setCartTotal(view, basket!!)
                }
            }
        })

        viewModel.mBasketHero.observe(viewLifecycleOwner, Observer { imgObj ->
            run {
                setHeaderImage(view, imgObj)
            }
        })

        // Hero images arrive one per product. Ordering is requested only when the counts match:
        // with 3 products and 2 images nothing happens, and the third image triggers
        // getOrderedHeroImg.
        viewModel.mBasketHeroImages.observe(viewLifecycleOwner, Observer {  imgObjList ->
            run {
                val basket = viewModel.mBasket.value

                // Order the hero images once every product has one
                if (basket != null && basket.products.size > 0 &&
                    imgObjList != null && imgObjList.size == basket.products.size) {
                    viewModel.getOrderedHeroImg()
                }
            }
        })

        // Each of the event observers below acts only when getContentIfNotHandled returns non-null
        // content; a null skips the reaction.
        viewModel.upsellAdded.observe(viewLifecycleOwner, {
            val itemName = it.getContentIfNotHandled()

            if (itemName != null) {
                (activity as TabActivity?)?.setLoader(view, true)
                popMessage(view, "Item added.", false)
            }
        })

        viewModel.bagQuantity.observe(viewLifecycleOwner, { quantity ->
            (activity as TabActivity?)?.setBagButtonCount(quantity)
        })

        viewModel.navigateToCheckoutReview.observe(viewLifecycleOwner, { event ->
            run {
                val shouldNavigate = event.getContentIfNotHandled()

                if (shouldNavigate != null) {
                    (activity as TabActivity?)?.setLoader(view, true)
                    findNavController().navigate(R.id.action_review_to_checkout)
                }
            }
        })

        viewModel.navigateToItem.observe(viewLifecycleOwner, { event ->
            run {
                val navigateToItem = event.getContentIfNotHandled()

                if (navigateToItem != null) {
                    var menuItem = viewModel.mModifyMenuItem.value
                    var basketItem = viewModel.mModifyBasketItem.value

                    if (menuItem != null && basketItem != null) {
                        // Throws if the menu item has no id; both the modify menu item and the
                        // basket item must already be set on the view model before this event
                        // fires.
                        val menuItemId = menuItem.id!!
                        val action = ReviewBagDirections.actionReviewToItem(basketItem, menuItemId)
                        (activity as TabActivity?)?.setLoader(view, true)
                        Navigation.findNavController(view).navigate(action)
                    }
                }
            }
        })

        // The dialog receives only ids, name and quantity from the basket item held in
        // mModifyBasketItem, not the item itself.
        viewModel.promptModifyDialog.observe(viewLifecycleOwner, { event ->
            run {
                val promptDialog = event.getContentIfNotHandled()

                if (promptDialog != null) {
                    var basketItem = viewModel.mModifyBasketItem.value

                    if (basketItem != null) {
                        (activity as TabActivity?)?.setLoader(view, true)
                        renderModifyItemDialog(basketItem, view, inflater, childFragmentManager)
                    }
                }
            }
        })

        viewModel.menuRetrieved.observe(viewLifecycleOwner, { event ->
            run {
                val menuRetrieved = event.getContentIfNotHandled()

                if (menuRetrieved != null) {
                    (activity as TabActivity?)?.setLoader(view, menuRetrieved)
                }
            }
        })

        // Uses the view model's error title when one is set, else "Error", and passes the event
        // content as the message.
        viewModel.errorResponse.observe(viewLifecycleOwner, { event ->
            run {
                val er = event.getContentIfNotHandled()

                if (er != null) {
                    (activity as TabActivity?)?.setLoader(view, true)
                    // Here we will show an error.
                    val title = if (viewModel.mErrorTitle.value != null) {
                        viewModel.mErrorTitle.value!!
                    } else {
                        "Error"
                    }

                    (activity as TabActivity?)?.popErrorDialog(view, title, er)
                }
            }
        })

        viewModel.itemUpdated.observe(viewLifecycleOwner, { event ->
            run {
                val itemUpdated = event.getContentIfNotHandled()

                if (itemUpdated != null) {
                    (activity as TabActivity?)?.setLoader(view, true)
                    popMessage(view, "Quantity updated.", false)
                }
            }
        })

        // These loads are started only after every observer above is registered, so their results
        // are received and drawn.
        viewModel.getUpsells()
        viewModel.getLocation()
        viewModel.getBasket()
        viewModel.getUser()
        viewModel.getFullUser()
        viewModel.getHeaderImage()


        return view
    }

    /**
     * Reapplies the top bar each time the screen returns, because other screens may have changed
     * it, and logs a view_cart analytics event.
     */
    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(R.color.transparentGrayClear,
            R.color.white, R.color.white, true,
            false, false, false,
            null, true
        )

        val params = Bundle()
        params.putString("screen_name", "ReviewBag")
        firebaseAnalytics.logEvent("view_cart", params)

        super.onResume()
    }

    /**
     * Brings the basket's pickup time up to date before checkout. If the basket time is earlier
     * than the earliest ready time, it moves to that earliest time, validates and shows the
     * time-updated dialog. If it is at or after that time, it validates, and a "timeUpdated"
     * result leads to a second validation and the same dialog; any other result goes to checkout.
     * With no basket time, a cached time at or after the earliest time is applied and goes to
     * checkout, while an earlier cached time is replaced by the earliest time and shows the
     * dialog. With no cached time either, the first attempt sets the earliest time and goes to
     * checkout, and later attempts go to checkout directly.
     */
    fun preValidateBasket(view: View) {
        (activity as TabActivity?)?.setLoader(view, false)
        // Keeps the mBasket observer from updating the loader while the callback chain below runs.
        viewModel.setWaitingToNavigate(true)

        var basket = viewModel.mBasket.value
        val earliestReadyTime = viewModel.mBasket.value!!.calculatedEarliestReadyTime()
        if (basket != null) {
            val basketTimeWanted = basket?.timewanted

            if (basketTimeWanted != null && basketTimeWanted != "") {
                // The basket stores time wanted as text in this pattern, which is 4-digit year,
                // month and day, a space, then 24-hour hour and minute; parsing throws if the text
                // does not match.
                val timeSetFormat = DateTimeFormat.forPattern("yyyyMMdd HH:mm")
                val basketTimeObj = timeSetFormat.parseDateTime(basketTimeWanted)
                // Negative means the stored time is before the earliest ready time.
                val comparison = basketTimeObj.compareTo(earliestReadyTime)

                if (comparison < 0) {
                    // Ready time changed by store
                    viewModel.setTimeToNextAvailable(earliestReadyTime, true) { response ->
                        run {
                            viewModel.validateBasketWithCallback(true, false, false) { basketVal ->
                                run {
                                    promptForTimeWantedUpdated(view)
                                }
                            }
                        }
                    }

                    // Set as soon as the request chain is started, not when it completes.
                    triedToSetTime = true
                }
                else {
                    // Validate, but don't stop if 'timeUpdated'
                    viewModel.validateBasketWithCallback(true, false, true) { basketVal ->
                        run {
                            if (basketVal == "timeUpdated") {
                                viewModel.validateBasketWithCallback(true, false, false) { success ->
                                    run {
                                        promptForTimeWantedUpdated(view)
                                    }
                                }
                            }
                            else {
                                viewModel.setNavigateToCheckout()
                            }
                        }
                    }
                }
            }
            else {
                // No Basket time wanted
                if (viewModel.mCachedTimeWanted.value != null) {
                    // Has cached time wanted... set it
                    val timeWanted = viewModel.mCachedTimeWanted.value as DateTime
                    // A cached time equal to the earliest ready time gives 0 and is kept as is.
                    val comparison = timeWanted.compareTo(earliestReadyTime)

                    if (comparison >= 0) {
                        // Has earliest
                        viewModel.setTimeToNextAvailable(timeWanted, true) { response ->
                            run {
                                viewModel.validateBasketWithCallback(true, false, false) { basketVal ->
                                    run {
                                        viewModel.setNavigateToCheckout()
                                    }
                                }
                            }
                        }

                        triedToSetTime = true
                    }
                    else {
                        // Ready time changed by store
                        viewModel.setTimeToNextAvailable(earliestReadyTime, true) { response ->
                            run {
                                viewModel.validateBasketWithCallback(true, false, false) { basketVal ->
                                    run {
                                        promptForTimeWantedUpdated(view)
                                    }
                                }
                            }
                        }

                        triedToSetTime = true
                    }
                }
                else {
                    // Guards against setting the time again when the user retries checkout after
                    // an earlier attempt on this screen.
                    if (!triedToSetTime) {
                        // Set new time wanted
                        viewModel.setTimeToNextAvailable(earliestReadyTime, true) { response ->
                            run {
                                viewModel.validateBasketWithCallback(true, false, false) { basketVal ->
                                    run {
                                        viewModel.setNavigateToCheckout()
                                    }
                                }
                            }
                        }
                        triedToSetTime = true
                    }
                    else {
                        // We have already tried to set
                        viewModel.setNavigateToCheckout()
                    }
                }
            }
        }
    }

    /**
     * Splits the DateTime into separate fields for the view model call; Joda months run 1 to 12.
     * onComplete always receives true, whatever basket comes back.
     */
    fun setTimeWanted(dt: DateTime, onComplete: (Boolean) -> Unit) {
        viewModel.submitTimeWantedWithCallback(
            dt.year,
            dt.monthOfYear,
            dt.dayOfMonth,
            dt.hourOfDay,
            dt.minuteOfHour, false) { basket ->
            run {
                onComplete(true)
            }
        }
    }

    /**
     * A null image gives a null URL, and Picasso then shows the placeholder texture. Text colour
     * comes from the image's text_color when one is set, else white; if that string cannot be
     * converted, the current colours stay.
     */
    fun setHeaderImage(view: View, image: ApiImage?) {
        var heroImageUrl = image?.url
        var imageView = view.findViewById<ImageView>(R.id.heroImage)
        var headline = view.findViewById<TextView>(R.id.review_bag_headline)
        var subheadline = view.findViewById<TextView>(R.id.review_bag_subheadline)

        Picasso.get().load(heroImageUrl)
            .placeholder(R.drawable.background_texture)
            .into(imageView)

        // Adjust text color
        if (image?.text_color != null) {
            val textColor = image.text_color?.let { rgbStringToColor(it) }
            if (textColor != null) {
                headline.setTextColor(textColor)
                subheadline.setTextColor(textColor)
            }
        }
        else {
            val textColor = view.context.getColor(R.color.white)
            headline.setTextColor(textColor)
            subheadline.setTextColor(textColor)
        }
    }

    /**
     * Hides the headline and list for a null or empty list. Otherwise it builds a horizontal grid
     * with 2 rows that snaps to the start edge, and a tap adds that item through the view model. A
     * new adapter and snap helper are created on each emission.
     */
    fun buildUpsells(view: View, upsells: List<MenuItem>?) {
        fun addUpsellItem(item: MenuItem) {
            (activity as TabActivity?)?.setLoader(view, false)
            viewModel.addUpsellItem(item)
        }

        var headline = view.findViewById<TextView>(R.id.upsells_headline)
        var upsellsList = view.findViewById<RecyclerView>(R.id.recycler_upsells)

        if (upsells != null && upsells.count() > 0) {
            headline.visibility = View.VISIBLE
            upsellsList.visibility = View.VISIBLE

            upsellsList.layoutManager = GridLayoutManager(activity as Context?, 2, GridLayoutManager.HORIZONTAL, false)
            val adapter = UpsellsListAdapter(upsells) { upsellItem: MenuItem -> addUpsellItem(upsellItem) }
            upsellsList.adapter = adapter

            var snapHelper = GravitySnapHelper(Gravity.START)
            snapHelper.attachToRecyclerView(upsellsList)
        }
        else {
            headline.visibility = View.GONE
            upsellsList.visibility = View.GONE
        }
    }

    /**
     * Shows the product list or the placeholder text, using the same non-empty rule as
     * toggleCheckoutBtn. Row edit and remove taps lead to onEditBasketItem and
     * promptForRemoveItem.
     */
    fun buildBasketList(view: View, basket: Basket?) {
        var basketList = view.findViewById<RecyclerView>(R.id.reviews_items_list)
        var placeholderMessage = view.findViewById<TextView>(R.id.list_placeholder)

        if (basket != null && basket.products != null && basket.products.size > 0) {
            basketList.visibility = View.VISIBLE
            placeholderMessage.visibility = View.GONE

            basketList.layoutManager = LinearLayoutManager(activity as Context?, RecyclerView.VERTICAL, false)

            val context = requireContext()
            val adapter = ReviewItemListAdapter(context, basket.products,
                onItemModifyListener = {basketItem: BasketItem -> this.onEditBasketItem(view, basketItem) },
                onItemRemoveListener = { basketItem: BasketItem -> this.promptForRemoveItem(view, basketItem) })
            basketList.adapter = adapter
        }
        else {
            basketList.visibility = View.GONE
            placeholderMessage.visibility = View.VISIBLE
        }
    }

    fun toggleCheckoutBtn(view: View, basket: Basket?) {
        var checkoutBtn = view.findViewById<Button>(R.id.checkout_btn)

        if (basket != null && basket.products != null && basket.products.size > 0) {
            checkoutBtn.visibility = View.VISIBLE
        }
        else {
            checkoutBtn.visibility = View.GONE
        }

    }

    /**
     * The dialog cannot be dismissed without pressing Okay, which continues to checkout. The text
     * styles are applied after show() because the dialog's buttons and title views exist only
     * after that; the ?. skips styling when a view is not found.
     */
    fun promptForTimeWantedUpdated(view: View) {
        val builder = AlertDialog.Builder(view.context)
        builder
            .setMessage("Your time wanted has been updated to the next available time slot")
            .setCancelable(false)
            .setPositiveButton("Okay",
                DialogInterface.OnClickListener { dialog, id ->
                    continueTimeWantedBumped()
            }
            )
        val alert: AlertDialog = builder.create()
        alert.setTitle("Time Wanted Updated")
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    fun continueTimeWantedBumped() {
        viewModel.setNavigateToCheckout()
    }

    /**
     * Asks for confirmation before removing an item. Yes removes it through the view model; No
     * just closes the dialog; back and outside taps are ignored.
     */
    fun promptForRemoveItem(view: View, item: BasketItem) {
        val builder = AlertDialog.Builder(view.context)
        builder
            .setMessage("Are you sure you want to remove \"${item.name}\" from your bag?")
            .setCancelable(false)
            .setPositiveButton("Yes",
                DialogInterface.OnClickListener { dialog, id ->
                    continueRemoveItem(view, item)
                }
            )
            .setNegativeButton("No",
                DialogInterface.OnClickListener { dialog, id ->
                    cancelRemoveItem(dialog)
                }
            )
        val alert: AlertDialog = builder.create()
        alert.setTitle("Remove Item")
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    fun cancelRemoveItem(dialog: DialogInterface) {
        dialog.cancel()
    }

    fun continueRemoveItem(view: View, item: BasketItem) {
        onRemoveBasketItem(view, item)
    }

    /**
     * Removal is by basket item id; the updated basket then arrives through the mBasket observer.
     */
    fun onRemoveBasketItem(view: View, item: BasketItem) {
        (activity as TabActivity?)?.setLoader(view, false)
        viewModel.removeItem(item.id)
    }

    /**
     * Only stores the item in the view model; the navigateToItem or promptModifyDialog event that
     * follows decides whether a screen or a dialog opens.
     */
    fun onEditBasketItem(view: View, item: BasketItem) {
        (activity as TabActivity?)?.setLoader(view, false)
        viewModel.modifyItem(item)
    }

    /**
     * Long snackbar, red for errors and green otherwise, always with white text.
     */
    fun popMessage(view: View, message: String, error: Boolean) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)

        if (error) {
            snackbar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.colorPrimaryRed))
        }
        else {
            snackbar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.green))
        }
        snackbar.setTextColor(ContextCompat.getColor(view.context, R.color.white))
        snackbar.show()
    }

    /**
     * Sets the checkout button to fixed text; the label does not depend on the basket.
     */
    fun setCartTotal(view: View, basket: Basket) {
        var checkoutBtn = view.findViewById<Button>(R.id.checkout_btn)

        checkoutBtn?.let {
            checkoutBtn.setText("Proceed to Checkout")
        }
    }

    /**
     * Quantity is passed as a string under "qty"; the tag "Modify" names the dialog in the child
     * fragment manager.
     */
    fun renderModifyItemDialog(basketItem: BasketItem, view: View,
                               inflater: LayoutInflater, childFragmentManager: FragmentManager) {
        val dialog = ModifyItemDialog()
        val  bundle = Bundle()

        bundle.putString("itemId", basketItem.productId)
        bundle.putString("basketItemId", basketItem.id)
        bundle.putString("basketItemName", basketItem.name)
        bundle.putString("qty", basketItem.quantity.toString())

        dialog.arguments = bundle

        dialog.show(childFragmentManager, "Modify")
    }
}
