/*
 * Shows one order in a full-screen dialog: store heading, handoff type, ready time, priced line
 * items, payment breakdown, status, a map pin, and actions to call, get directions, cancel,
 * favorite or report curbside arrival. onCreate resets an activity-scoped OrderDetailsViewModel
 * and passes it the arguments. onCreateView then observes its LiveData. Each non-null location
 * runs initializeWindow, which fills the content and sets up the map, and each status change
 * updates the status line and the cancel button. A local spinner covers pending work, and cancel,
 * favorite and every dismissal are reported to the target fragment through onActivityResult.
 */
package com.selnonex.piada.ui.ordering.orderDetails

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.OrderDetail
import com.selnonex.piada.data.models.OrderDetailItem
import com.selnonex.piada.data.models.RecentOrder
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.helpers.roundCurrencyToString

import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

/**
 * Error and thank-you popups go through the hosting activity cast to TabActivity, while order data
 * lives in a view model shared with that activity rather than owned by this dialog.
 */
class OrderDetails : DialogFragment() {
    private lateinit var viewModel: OrderDetailsViewModel
    private var uiScope: CoroutineScope? = null
    /**
     * Set only when the arguments carry orderRef; the favorite button checks isInitialized before
     * using it, so without that argument the button does nothing.
     */
    private lateinit var orderRef: String
    private var localOrderId: String? = null
    /**
     * Created on the first initializeMap call and reused on later ones, so repeated location
     * updates re-attach the same map instead of building a new one.
     */
    private var mapFragment: SupportMapFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RestaurantDialogTheme)

        // Scoping to the activity means the same view model instance outlives this dialog; with no
        // activity no view model can be obtained, so creation aborts with an exception.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(OrderDetailsViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // Runs before the arguments are applied, so whatever it clears cannot overwrite the ready
        // time, order id or origin screen set just below.
        viewModel.resetData()

        // Every argument is optional and absent ones are skipped, so with no id getOrderById is
        // never called.
        arguments?.let {
            val localOrderIdArg = it.getString("id")
            val orderRefArg = it.getString("orderRef")
            val originScreen = it.getString("originScreen")
            val readyTime = it.getString("orderReadyTime")

            localOrderId = localOrderIdArg

            if (readyTime != null) {
                viewModel.setOrderReadyTime(readyTime)
            }
            if (localOrderIdArg != null) {
                viewModel.getOrderById(localOrderIdArg)
            }

            if (orderRefArg != null) {
                orderRef = orderRefArg
            }
            if (originScreen != null) {
                viewModel.setOriginScreen(originScreen)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val infoView = inflater.inflate(R.layout.fragment_order_details, container, false)
        // Starts with the spinner visible, because false means not yet loaded; an error, a store
        // notification or the map becoming ready hides it again.
        toggleLocalLoader(false, infoView)

        uiScope = CoroutineScope(Dispatchers.Main)

        // Styling the Dialogs for this fragment
        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            requestFeature(Window.FEATURE_NO_TITLE)
        }

        viewModel.run {
            // Any error hides the spinner and shows a popup titled by mErrorTitle, or by the word
            // Error when that is null; only the exact not-found message also dismisses this
            // dialog, and the popup is raised either way.
            errorResponse.observe(viewLifecycleOwner,
                Observer { state ->
                    state.getContentIfNotHandled()?.let {
                        toggleLocalLoader(true, infoView)
                        val title = if (mErrorTitle.value != null) mErrorTitle.value.toString() else "Error"
                        if (it == "The order was not found.") {
                            dismiss()
                        }
                        (activity as TabActivity?)?.popErrorDialog(infoView,
                            title,
                            it)
                    }
                }
            )

            // Pairs with the arrived button below, which shows the spinner before calling
            // setGuestArrived; this observer hides it and shows a thank-you popup with the
            // curbside_store_notified text.
            viewModel.storeNotified.observe(viewLifecycleOwner,
                Observer { state ->
                    state.getContentIfNotHandled()?.let {
                        toggleLocalLoader(true, infoView)
                        val msg = "Thank you"
                        val message = infoView.context?.getString(R.string.curbside_store_notified)

                        (activity as TabActivity?)?.popErrorDialog(infoView,
                            msg,
                            message!!)
                    }
                }
            )

            viewModel.run {
                // The whole window is rebuilt whenever a non-null location arrives, since the
                // heading, curbside text, map and phone number depend on it; a null location
                // leaves the view untouched.
                mLocation.observe(viewLifecycleOwner, Observer { state ->
                    state?.let {
                        initializeWindow(infoView)
                    }
                })

                // Status is handled on its own path and may arrive before or after the location; a
                // null status is still passed on so the message can be hidden.
                mOrderStatus.observe(viewLifecycleOwner, Observer { state ->
                    initializeOrderStatusContent(infoView, state)
                })
            }
        }
        return infoView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // The following ensures the dialog can fill the screen
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Wires the close button, then fills the content and the map; it runs again on every location
     * emission, which rewires listeners and rebuilds rows rather than appending to them.
     */
    fun initializeWindow(infoView: View) {
        val closeBtn = infoView.findViewById(R.id.btn_close) as ImageButton
        closeBtn.setSingleClickListener {
            dismiss()
        }
        setOrderContent(infoView)
        initializeMap(infoView)
    }

    /**
     * Reads the order from mOrder at call time, so if the status arrives before the order,
     * fifteenPastReady is null and the friendly status is shown instead of the prepared message.
     */
    fun initializeOrderStatusContent(infoView: View, orderStatus: RecentOrder?) {
        val orderStatusMessage = infoView.findViewById(R.id.order_status_message) as TextView
        val cancelOrderBtn = infoView.findViewById(R.id.cancel_order_btn) as Button

        val order = viewModel.mOrder.getValue()

        // A completed or in-progress order that is fifteen minutes past its ready time is shown as prepared
        var screenPastReady = order?.fifteenPastReady()
        orderStatus?.let {
            orderStatusMessage.visibility = View.VISIBLE
            // Example: an In Progress order whose fifteenPastReady is true shows the prepared
            // text, while the same order with it false or null shows getFriendlyStatus().
            if (screenPastReady == true && (orderStatus?.status == "Completed" || orderStatus?.status == "In Progress")) {
                orderStatusMessage.text = "Your order has been prepared."
            } else {
                orderStatusMessage.text = orderStatus.getFriendlyStatus()
            }

            // Enabled state follows orderCancellable on every status update; with no status the
            // button stays disabled.
            cancelOrderBtn.isEnabled = orderStatus.orderCancellable()
        } ?: run {
            orderStatusMessage.visibility = View.GONE
            cancelOrderBtn.isEnabled = false
        }
    }

    /**
     * Fills the order fields from the current view-model values. Nothing is drawn when mOrder is
     * null, and the buttons are only wired inside that branch, so they stay inert until an order
     * exists.
     */
    fun setOrderContent(infoView: View) {
        val order = viewModel.mOrder.getValue()
        val status = viewModel.mOrderStatus.getValue()
        val location = viewModel.mLocation.getValue()

        val phoneButton = infoView.findViewById<ImageButton>(R.id.btn_phone)
        val directionsButton = infoView.findViewById<ImageButton>(R.id.btn_directions)
        val faveOrder = infoView.findViewById<Button>(R.id.fave_order_btn)
        val cancelOrder = infoView.findViewById<Button>(R.id.cancel_order_btn)

        order?.let {
            val storeInfo = infoView.findViewById<TextView>(R.id.order_store_name)
            var typeInfo = infoView.findViewById<TextView>(R.id.order_type_text)
            var orderTimeInfo = infoView.findViewById<TextView>(R.id.order_time_text)
            var discountsInfo = infoView.findViewById<TextView>(R.id.order_discounts_text)
            var discountsRow = infoView.findViewById<TableRow>(R.id.payment_discounts_row)
            var subtotalInfo = infoView.findViewById<TextView>(R.id.order_subtotal_text)
            var taxInfo = infoView.findViewById<TextView>(R.id.order_tax_text)
            var totalInfo = infoView.findViewById<TextView>(R.id.order_total_text)
            var orderIdInfo = infoView.findViewById<TextView>(R.id.order_id_text)
            var curbsideArrivedRow = infoView.findViewById<LinearLayout>(R.id.curbside_arrived)
            var curbsideArrivedBtn = infoView.findViewById<Button>(R.id.arrived_btn)
            var curbsideMessage = infoView.findViewById<TextView>(R.id.curbside_message)

            var orderPendingPickupSoon = order?.pendingPickupSoon()
            // The arrived row appears only for the curbside_real method while pendingPickupSoon is
            // true; every other case hides it, so a row from an earlier call does not linger.
            if (order?.delivery_method == "curbside_real" && orderPendingPickupSoon == true) {
                curbsideArrivedRow.visibility = View.VISIBLE

                // Example: with instructions "use spot 3" the text reads "When you arrive, use
                // spot 3 and click the button below to let us know you have arrived."; without
                // instructions the park-near-the-store phrase takes their place.
                var curbsideMsg = "When you arrive, "
                if (location != null && location.curbside_instructions != null) {
                    curbsideMsg = curbsideMsg + location.curbside_instructions
                } else {
                    curbsideMsg = curbsideMsg + "please park near the store"
                }

                curbsideMessage.text = curbsideMsg + " and click the button below to let us know you have arrived."
                curbsideArrivedBtn.setSingleClickListener {
                    // Shows the spinner before the request; the storeNotified or errorResponse
                    // observer hides it.
                    toggleLocalLoader(false, infoView)
                    viewModel.setGuestArrived()
                }
            } else {
                curbsideArrivedRow.visibility = View.GONE
            }

            location?.let {
                // The brand word is prepended only when the store name does not already begin with
                // it, so it never appears twice in the heading.
                if (location!!.name.startsWith("Brightfork")) {
                    storeInfo.text = "Order From " + location!!.name
                } else {
                    storeInfo.text = "Order From Brightfork " + location!!.name
                }
            }

            val orderReadyTime = viewModel.mOrderReadyTime.value
            // A null or empty ready time leaves the time field as laid out.
            if (orderReadyTime != null && orderReadyTime != "") {
                // Timezone conversions
                val location = viewModel.mLocation.getValue()
                val utcoffset = location?.utcoffset
                // The string is read as yyyyMMdd HH:mm in a fixed zone. When the store has a
                // utcoffset, the same instant is re-expressed at that whole-hour offset; otherwise
                // it stays in the fixed zone.
                val dtf = DateTimeFormat.forPattern("yyyyMMdd HH:mm").withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone("America/New_York")))
                var parsedDate = dtf.parseDateTime(orderReadyTime)
                if (utcoffset != null) {
                    parsedDate = dtf.parseDateTime(orderReadyTime).withZone(DateTimeZone.forOffsetHours(utcoffset))
                }
                // Today is taken in the device's default zone while date is in the store's zone,
                // so near midnight the two can differ. A match shows only the time, such as 5:30
                // PM, and any other day shows a month/day/year date.
                val today = LocalDate()
                val date = parsedDate.toLocalDate()
                val formatter = if (date == today) DateTimeFormat.forPattern("h:mm a") else DateTimeFormat.forPattern("MM/dd/YY")

                orderTimeInfo.text = formatter.print(parsedDate)
            }

            // The total prefers the latest status over the stored order, so an amount changed
            // after ordering is reflected; subtotal and tax always come from the order and must be
            // non-null.
            if (status != null) {
                totalInfo.text = "$" + roundCurrencyToString(status.total)
            } else {
                totalInfo.text = "$" + roundCurrencyToString(order.total)
            }
            subtotalInfo.text = "$" + roundCurrencyToString(order.subtotal!!)

            // A null or zero discount hides the row; only positive amounts are shown.
            order.discount?.let {
                if (it > 0.0) {
                    discountsInfo.text = "$" + roundCurrencyToString(it)
                    discountsRow.visibility = View.VISIBLE
                } else {
                    discountsRow.visibility = View.GONE
                }
            } ?: run {
                discountsRow.visibility = View.GONE
            }

            // Delivery, tip and fees rows are made visible here only for positive amounts; this
            // code never hides them.
            order.customer_delivery?.let {
                if (it > 0.0) {
                    var deliveryRow = infoView.findViewById<TableRow>(R.id.payment_delivery_row)
                    var deliveryInfo = infoView.findViewById<TextView>(R.id.order_delivery_text)
                    deliveryInfo.text = "$" + roundCurrencyToString(it)
                    deliveryRow.visibility = View.VISIBLE
                }
            }

            order.tip?.let {
                if (it > 0.0) {
                    var tipRow = infoView.findViewById<TableRow>(R.id.payment_tip_row)
                    var tipInfo = infoView.findViewById<TextView>(R.id.order_tip_text)
                    tipInfo.text = "$" + roundCurrencyToString(it)
                    tipRow.visibility = View.VISIBLE
                }
            }

            order.fees_total?.let {
                if (order.fees_total > 0.0) {
                    var feesRow = infoView.findViewById<TableRow>(R.id.payment_fees_row)
                    var feesInfo = infoView.findViewById<TextView>(R.id.order_fees_text)
                    feesInfo.text = "$" + roundCurrencyToString(order.fees_total)
                    feesRow.visibility = View.VISIBLE
                }
            }

            taxInfo.text = "$" + roundCurrencyToString(order.tax!!)
            // The order id and handoff text come straight from the order; line items are rebuilt
            // from scratch by buildBasketList.
            orderIdInfo.text = order.order_id
            typeInfo.text = order.getFriendlyHandoffMode()

            buildBasketList(infoView, order)

            phoneButton.setSingleClickListener {
                callRestaurant()
            }

            directionsButton.setSingleClickListener {
                getDirections()
            }

            // Passes this fragment so that the confirmation can dismiss it once the cancel request
            // completes.
            cancelOrder.setSingleClickListener {
                cancelOrderDialog(infoView, this, order.order_guid)
            }

            faveOrder.setSingleClickListener {
                // Without an orderRef argument the tap is ignored, since a favorite needs that
                // reference.
                if (::orderRef.isInitialized) {
                    createFavoriteDialog(infoView, this, orderRef)
                }
            }
        }
    }

    /**
     * True hides the spinner and false shows it; the spinner is looked up inside infoView, so
     * callers must pass the view inflated in onCreateView.
     */
    fun toggleLocalLoader(loaded: Boolean, infoView: View) {
        val spinner = infoView.findViewById<RelativeLayout>(R.id.local_loading_spinner_wrapper)

        if (loaded) {
            spinner.visibility = View.GONE
        } else {
            spinner.visibility = View.VISIBLE
        }
    }

    fun buildBasketList(view: View, order: OrderDetail) {
        val layout = view.findViewById<TableLayout>(R.id.order_items_list)
        // Clearing first matters because setOrderContent runs on each location update; without it
        // the items would be listed again every time.
        layout.removeAllViews()

        order.items.forEachIndexed { index, item ->
            addRowToLayout(view, item)
        }
    }

    /**
     * Inflates partial_bag_item into the items table. Example: quantity 3 with description Salad
     * gives the title 3x Salad, while quantity 1 shows just Salad.
     */
    fun addRowToLayout(view: View, item: OrderDetailItem) {
        val layout = view.findViewById<TableLayout>(R.id.order_items_list)
        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val row = LinearLayout(view.context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        row.layoutParams = params

        val itemView = inflater.inflate(R.layout.partial_bag_item, layout, false)
        val title = itemView.findViewById<TextView>(R.id.item_title)
        val price = itemView.findViewById<TextView>(R.id.item_price)
        val options = itemView.findViewById<TextView>(R.id.item_choices)
        val specialInstructions = itemView.findViewById<TextView>(R.id.item_special_instructions)

        // An empty modifier list joins to an empty string, which hides the choices line; otherwise
        // the modifiers appear comma separated.
        var modifierString: String = item.modifiers.joinToString(separator = ", ")

        if (item.quantity > 1) {
            title?.text = item.quantity.toString() + "x " + item.description
        } else {
            title?.text = item.description
        }
        // The selling price is printed as stored, without the rounding applied to the payment
        // totals.
        price?.setText("$" + item.sellingPrice)

        if (modifierString != "") {
            options?.text = modifierString
        } else {
            options?.visibility = View.GONE
        }
        // Instructions show only when they are non-null and non-empty.
        if (item.specialInstructions != null && item.specialInstructions != "") {
            specialInstructions?.visibility = View.VISIBLE
            specialInstructions?.text = item.specialInstructions
        } else {
            specialInstructions?.visibility = View.GONE
        }

        layout.addView(itemView)
    }

    /**
     * Needs a location; without one nothing is attached. The first getMapAsync only sets the
     * initial camera at zoom 14.1, while the second one is registered on every call and sizes the
     * map and places the pin.
     */
    fun initializeMap(infoView: View) {
        val location = viewModel.mLocation.getValue()

        var mapWrapper = infoView.findViewById<FrameLayout>(R.id.map_wrapper)

        location?.let {
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance()
                mapFragment!!.getMapAsync { map ->
                    map.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(location!!.latitude,
                                location!!.longitude),
                            14.1f))
                }
            }

            mapFragment?.let {
                // Replace swaps out whatever was in map_frame, so only one map is attached. The
                // callbacks below run once the map is ready, and by then the fragment has the view
                // that requireView returns.
                childFragmentManager.beginTransaction().replace(R.id.map_frame, it).commit()
            }

            mapFragment?.getMapAsync {
                var screenSize = requireContext().resources.displayMetrics.density
                // Map height is fixed at 180dp
                val heightPadding = (180 * screenSize).toInt()

                val view = mapFragment!!.requireView()
                val layoutParams = view.layoutParams
                layoutParams.height = heightPadding
                view.layoutParams = layoutParams
                view.requestLayout()

                // Map readiness is what hides the spinner shown since onCreateView on the normal
                // path.
                toggleLocalLoader(true, infoView)
                setRestaurantPin(location!!)
            }
        }
    }

    /**
     * Clears all markers before adding the new one, so repeated calls leave a single pin;
     * newLatLng recenters while keeping the zoom set earlier.
     */
    fun setRestaurantPin(restaurant: Restaurant) {
        mapFragment?.also {
            it.getMapAsync { map ->
                val latLong = LatLng(restaurant.latitude, restaurant.longitude)
                val screenSize = requireContext().resources.displayMetrics.density
                // The marker is 50dp square: at density 3.0 the drawable becomes a 150 by 150
                // pixel bitmap.
                val widthHeight = (50 * screenSize).toInt()

                val img: Bitmap? = AppCompatResources.getDrawable(requireContext(),
                    R.drawable.ic_icon_map_location_black)?.toBitmap()

                val smallMarker = Bitmap.createScaledBitmap(img!!, widthHeight, widthHeight, false)

                map.clear()
                map.moveCamera(CameraUpdateFactory.newLatLng(latLong))

                map.addMarker(
                    MarkerOptions()
                        .position(latLong)
                        .title(restaurant.name)
                        .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                )
            }
        }
    }

    /**
     * Prefers telephone and falls back to phone only when telephone is null. The number is
     * URI-encoded so characters such as + or spaces survive in the tel: URI, and ACTION_DIAL opens
     * the dialer with it filled in rather than placing the call.
     */
    fun callRestaurant() {
        val location = viewModel.mLocation.getValue()
        if (location != null) {
            var tel = location.telephone.toString().trim()
            if (location.telephone == null) {
                tel = location.phone.toString().trim()
            }
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(tel)))
            startActivity(intent)
        }
    }

    /**
     * The view model builds the URI, and a plain ACTION_VIEW lets any app that handles that URI
     * respond.
     */
    fun getDirections() {
        val restaurantAddressURI = viewModel.getRestaurantAddressURI()
        val intent: Intent = Intent().apply {
            action = Intent.ACTION_VIEW
        }

        intent.setData(Uri.parse(restaurantAddressURI))

        startActivity(intent)
    }

    /**
     * dlg is the details dialog to close after a successful cancel. The alert is not cancelable,
     * so the user must pick Cancel Order or Back.
     */
    fun cancelOrderDialog(view: View, dlg: OrderDetails, orderGuid: String) {
        var builder = AlertDialog.Builder(view.context)
        builder.setMessage("Are you sure you want to cancel this order?")
            .setCancelable(false)
            .setPositiveButton("Cancel Order") { dialog, id ->
                cancelOrder(orderGuid, dialog, dlg, view)
            }
            .setNegativeButton("Back") { dialog, id ->
                cancelCancelOrderDialog(dialog)
            }

        val cancelAlert = builder.create()
        cancelAlert.setTitle("Cancel Order?")
        // show() must come before the styling below, since getButton and the alertTitle lookup
        // find nothing until the dialog's views exist.
        cancelAlert.show()

        // Styling for button text
        cancelAlert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context,
            R.style.pDialogBtnText)
        cancelAlert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextAppearance(view.context,
            R.style.pDialogBtnText)
        cancelAlert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context,
            R.style.pHeadlineExtraBold)
    }

    /**
     * Closes the confirmation, shows the spinner and asks the view model to cancel. Only its
     * completion callback dismisses the details dialog and sends 4581 to the target fragment,
     * which also gets 4578 from onDismiss.
     */
    fun cancelOrder(orderGuid: String, dialog: DialogInterface, dlg: OrderDetails, infoView: View) {
        val intent = Intent()

        dialog.cancel()

        toggleLocalLoader(false, infoView)

        viewModel.cancelOrder(orderGuid) {
            // Close the details dialog and notify the target fragment
            dlg.dismiss()
            targetFragment?.onActivityResult(4581, Activity.RESULT_OK, intent)
        }
    }

    fun cancelCancelOrderDialog(dialog: DialogInterface) {
        dialog.cancel()
    }

    /**
     * The text typed into the promo_code field of partial_favorite_dialog is read only when Add is
     * tapped, so an empty field is passed on as an empty description.
     */
    fun createFavoriteDialog(view: View, dlg: OrderDetails, orderref: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(view.context)
        val inflater = this.getLayoutInflater()
        builder.setTitle("Give this order a nice new name")
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val orderAsName = inflater.inflate(R.layout.partial_favorite_dialog, null)
        val orderAsNameField = orderAsName.findViewById<EditText>(R.id.promo_code)

        builder.setView(orderAsName)
        builder.setCancelable(true)
            .setPositiveButton("Add") { dialog, id ->
                setRecentOrderAsFavorite(dialog, dlg, view, orderref, orderAsNameField.text.toString())
            }
            .setNegativeButton("Cancel") { dialog, id ->
                cancelFavoriteDialog(dialog)
            }

        val recentOrderModal = builder.create()
        // As with the cancel alert, the dialog is shown before styling so that its buttons and
        // title can be found.
        recentOrderModal.show()

        // Styling for button text
        recentOrderModal.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(
            view.context,
            R.style.pDialogBtnText)
        recentOrderModal.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextAppearance(
            view.context,
            R.style.pDialogBtnText)
        recentOrderModal.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(
            view.context,
            R.style.pHeadlineExtraBold)
    }

    /**
     * Works like cancelOrder: the name dialog closes at once, and after createFavorite calls back
     * the details dialog is dismissed and 4577 goes to the target fragment.
     */
    fun setRecentOrderAsFavorite(dialog: DialogInterface, dlg: OrderDetails, view: View, orderref: String, description: String) {
        dialog.cancel()
        viewModel.createFavorite(orderref, description) {
            val intent = Intent()
            dlg.dismiss()
            targetFragment?.onActivityResult(4577, Activity.RESULT_OK, intent)
        }
    }

    fun cancelFavoriteDialog(dialog: DialogInterface) {
        dialog.cancel()
    }

    /**
     * Every dismissal reports 4578 with RESULT_OK, whether it comes from the close button, a
     * not-found error, a cancel or a favorite, so the target learns the dialog closed even when
     * nothing changed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val intent: Intent = Intent()
        targetFragment?.onActivityResult(4578, Activity.RESULT_OK, intent)
        dialog.dismiss()
        super.onDismiss(dialog)
    }

    fun animateArrivedMessage(infoView: View) {
    }

    companion object {
        const val TAG = "OrderDetails"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_SUBTITLE = "KEY_SUBTITLE"

        /**
         * Builds the dialog with the title and subtitle stored in its arguments under the two
         * private keys.
         */
        fun newInstance(title: String, subTitle: String): OrderDetails {
            val args = Bundle().apply {
                putString(KEY_TITLE, title)
                putString(KEY_SUBTITLE, subTitle)
            }
            return OrderDetails().apply { arguments = args }
        }
    }
}
