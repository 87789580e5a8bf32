/*
 * Shows the order confirmation screen after a purchase. It builds a ready-time message for the
 * order's delivery mode, logs one purchase analytics event, and shows error and store-notified
 * dialogs. Confirmation reads a BagViewModel shared with the hosting activity and observes its
 * confirmation, error and store-notified streams for as long as the view lives. The view model is
 * lateinit and set in onCreate, so onCreate must run before onCreateView or any other method uses
 * it. Analytics can start from both the confirmation observer and onResume, and the
 * confirmationHandled flag lets only the first of these calls log.
 */
package com.selnonex.piada.ui.ordering.bag

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.OrderConfirmation
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.helpers.Event
import com.selnonex.piada.helpers.capitalizeWords
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel

import java.util.ArrayList

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class Confirmation : Fragment() {
    private lateinit var viewModel: BagViewModel
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Set to true after the first purchase event is logged; it resets only with a new fragment
     * instance, so rotating or resuming never logs the purchase again.
     */
    var confirmationHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, not the fragment, so a confirmation set by an earlier screen
            // in the same activity is already visible here.
            viewModel = ViewModelProviders.of(it).get(BagViewModel::class.java)
            firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_ordering_confirmation, container, false)
        (activity as TabActivity?)?.topBarConfig(R.color.white, R.color.darkGrey, R.color.darkGrey, false, false, false, false, null, true)
        (activity as TabActivity?)?.setLoader(view, true)

        // The observer receives the current value once the view lifecycle starts and again on each
        // change; a null confirmation is ignored.
        viewModel.mConfirmation.observe(viewLifecycleOwner) {confirmation: OrderConfirmation? ->
            confirmation?.let {
                setConfirmViewText(view, it)
                handleConfirmationAnalytics(it)
            }
        }

        viewModel.errorResponse.observe(
            viewLifecycleOwner,
            Observer { event: Event<String> ->
                val error = event.getContentIfNotHandled()
                // Nothing is shown when getContentIfNotHandled returns null.
                error?.let {
                    (activity as TabActivity?)?.setLoader(view, true)
                    // Falls back to the title "Error" when no error title has been set.
                    val errorTitle = viewModel.mErrorTitle.value?.toString() ?: "Error"
                    (activity as TabActivity?)?.popErrorDialog(view, errorTitle, error)
                }
            })

        val goHome = view.findViewById<TextView>(R.id.home_btn)
        goHome.setOnClickListener {
            (activity as TabActivity?)?.clearNavStack()
        }

        // Any non-null content shows a thank-you dialog with the curbside-store-notified text,
        // reusing the error dialog helper.
        viewModel.storeNotified.observe(
            viewLifecycleOwner,
            Observer { event: Event<String?> ->
                if (event.getContentIfNotHandled() != null) {
                    (activity as TabActivity?)?.setLoader(view, true)
                    val title = "Thank you"
                    val message = view.context.getString(R.string.curbside_store_notified)
                    (activity as TabActivity?)?.popErrorDialog(view, title, message)
                }
            })

        // Renders at once if a confirmation already exists; the observer then sets the same text
        // again, which only overwrites it.
        if (viewModel.mConfirmation.value != null) setConfirmViewText(view, viewModel.mConfirmation.value!!)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializePiadaGivesViews(view)
    }

    override fun onResume() {
        (activity as TabActivity?)?.topBarConfig(R.color.white, R.color.darkGrey, R.color.darkGrey, false, false, false, false, null, true)
        // If mConfirmation is still null here, the event is logged with only the screen name and
        // the flag is set, so the observer's later call logs nothing.
        handleConfirmationAnalytics(viewModel.mConfirmation.value)
        super.onResume()
    }

    fun handleConfirmationAnalytics(confirmation: OrderConfirmation?) {
        // Analytics Event
        if (!confirmationHandled) {
            // The screen name is always added, even when confirmation is null.
            val screenName = "Confirmation"
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            confirmation?.let {
                // The transaction id, USD currency, order total and item list are added only when
                // a confirmation exists.
                params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, it.oloid)
                params.putString(FirebaseAnalytics.Param.CURRENCY, "USD")
                params.putDouble(FirebaseAnalytics.Param.VALUE, it.total)

                val items = ArrayList<Bundle>()
                it.products.forEach { product: BasketItem ->
                    val item = Bundle()
                    item.putString(FirebaseAnalytics.Param.ITEM_ID, product.id)
                    item.putString(FirebaseAnalytics.Param.ITEM_NAME, product.name)
                    item.putLong(FirebaseAnalytics.Param.QUANTITY, product.quantity.toLong())
                    // Unit price is the line total divided by the quantity, for example 21.0 over
                    // 3 gives 7.0; this is floating-point division, so a zero quantity yields
                    // Infinity or NaN instead of throwing.
                    item.putDouble(FirebaseAnalytics.Param.PRICE, (product.totalcost / product.quantity.toFloat()))

                    items.add(item)
                }
                params.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, items)
            }

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params)

            confirmationHandled = true
        }
    }

    fun setConfirmViewText(view: View, orderConfirmation: OrderConfirmation) {
        val text = view.findViewById<TextView>(R.id.text_ordering_confirmation_text)
        val curbsideArrived = view.findViewById<LinearLayout>(R.id.curbside_arrived)
        val arrivedBtn = view.findViewById<Button>(R.id.arrived_btn)

        // Joda throws IllegalArgumentException if readytime does not match this pattern; the time
        // is read in the device's default zone.
        val time = DateTimeFormat.forPattern("yyyyMMdd HH:mm").parseDateTime(orderConfirmation.readytime)
        // Only the day of year is compared, so the same day number in another year also counts as
        // today. A ready time of 17:45 today gives "at 5:45 PM"; on another day it gives the "on
        // M/d at 5:45 PM" form.
        val readyTime = time.toString(if (time.dayOfYear == DateTime().dayOfYear) "'at 'h:mm a" else "'on 'M/d' at 'h':'mm' 'a")
        val theStore = viewModel.mConfirmedLocation.value
        // Comparing with true turns a missing store into false.
        val store_grab_go = theStore?.grabAndGoEnabled() == true
        var message = if (orderConfirmation.deliverymode == "dinein") "Your Dine In order has been placed at our ${capitalizeWords(orderConfirmation.vendorname)} location and will be " else "Your order is being prepared at our ${capitalizeWords(orderConfirmation.vendorname)} location and will be "

        // Each branch appends a mode-specific ending to message and returns it; any mode not
        // listed falls to the plain "ready" wording.
        val messageDeliveryMode = when(orderConfirmation.deliverymode) {
            "dispatch" -> {
                message += "delivered $readyTime"
                message
            }
            "drivethru" -> {
                message += "ready at the Pick Up Window $readyTime"
                message
            }
            "dinein" -> {
                message += if (store_grab_go) " waiting on the Grab & Go shelves $readyTime"
                           else " ready for pick up from the cashier $readyTime"
                message
            }
            "pickup" -> {
                message += "ready for Counter Pick Up $readyTime"
                message
            }
            "curbside" -> {
                // This mode always uses the Grab & Go wording, whatever the store flag says; true
                // curbside handling is under curbside_real.
                message += "waiting on the Grab & Go shelves $readyTime"
                message
            }
            "curbside_real" -> {
                // The null check lets theStore be smart-cast inside the string.
                val extraMsg = if (theStore?.curbside_instructions != null) {
                    "When you arrive, ${theStore.curbside_instructions}"
                } else {
                    "When you arrive, please park near the store"
                }
                message += "ready for Curbside Pick Up $readyTime. $extraMsg, and tap the button below to let us know you have arrived."
                // Only this branch shows the arrival panel and hides the home button; the other
                // modes keep the layout's defaults.
                curbsideArrived.visibility = View.VISIBLE

                // A tap calls setLoader with false and passes this order's id to setGuestArrived.
                arrivedBtn.setSingleClickListener {
                    (activity as TabActivity?)?.setLoader(view, false)
                    viewModel.setGuestArrived(orderConfirmation.id)
                }

                val goHome = view.findViewById<TextView>(R.id.home_btn)
                goHome.visibility = View.GONE

                message
            }
            else -> {
                message += "ready $readyTime"
                message
            }
        }

        text.text = messageDeliveryMode
    }

    fun initializePiadaGivesViews(view: View) {
        val user = viewModel.mUser.value
        val heading = view.findViewById<TextView>(R.id.text_ordering_confirmation_heading)
        // settings is checked for null before the opt-in flag is read.
        if (user != null && user.settings != null && user.getUserSetting("piada_gives_opt_in")){
            heading.text = "Thanks for your Piada Gives Order"
            // The message argument is empty because popMessage replaces the snackbar's default
            // content with its own text; false selects the green background.
            popMessage(view, "", false)
        } else {
            heading.text = "Thanks for \nyour order!"
        }
    }

    fun popMessage(view: View, message: String, error: Boolean) {
        // Turns 15 dp into pixels; at a density of 2.0 this gives 30.
        val padding = 15.times(view.context.resources.displayMetrics.density).toInt()
        // 7000 is a custom duration in milliseconds.
        val snackBar = Snackbar.make(view, message, 7000)
        val snackbarView = snackBar.view as ViewGroup

        if (error) {
            snackBar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.colorPrimaryRed))
        } else {
            snackBar.setBackgroundTint(ContextCompat.getColor(view.context, R.color.green))
        }

        snackBar.setTextColor(ContextCompat.getColor(view.context, R.color.white))

        // Removes the snackbar's default children, so the message and the text colour set above
        // never appear; only the layout built below is shown.
        snackbarView.removeAllViewsInLayout()
        val parentLayout = LinearLayout(view.context)
        parentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
            , ViewGroup.LayoutParams.WRAP_CONTENT)
        parentLayout.orientation = LinearLayout.VERTICAL
        parentLayout.setPadding(padding, padding, padding, padding)

        val newLine = TextView(view.context)
        newLine.text = "Thank you for supporting Piada Gives"
        newLine.setTextAppearance(view.context, R.style.bodyTextBold)
        newLine.setTextColor(view.resources.getColor(R.color.white))
        parentLayout.addView(newLine)

        val textView = TextView(view.context)
        textView.text = "Your order is making a difference! A portion of your purchase today will be donated directly to our quarterly charitable partner. Learn more at restaurant.example/gives."
        textView.setTextAppearance(view.context, R.style.bodyText)
        textView.setTextColor(view.resources.getColor(R.color.white))
        parentLayout.addView(textView)

        // Index 0 puts the custom layout first inside the emptied snackbar view.
        snackbarView.addView(parentLayout, 0)
        // A tap anywhere on the snackbar dismisses it before the 7 seconds run out.
        snackbarView.setSingleClickListener { snackBar.dismiss() }
        snackBar.show()
    }

}
