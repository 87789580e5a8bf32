/*
 * Runs the checkout screen for the current bag. It takes the BagViewModel that belongs to the host
 * activity, observes its basket, location, billing, user and status streams, and redraws the
 * matching rows each time one of them emits. Taps on rows either navigate to other ordering
 * screens or open confirmation dialogs. Those dialogs call view-model methods such as applyPromo,
 * removePromo, removeReward and removeCustomField, and the results come back through the observed
 * streams. Tip typing is debounced through a single coroutine job, updateTipJob, and
 * handleSubmitOrder waits for that job before it submits. The date and time pickers are limited by
 * the basket's earliest ready time and the restaurant's hours, and the chosen time is sent through
 * the view model.
 */
package com.selnonex.piada.ui.ordering.bag

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BasketBillingAccount
import com.selnonex.piada.data.models.BasketItem
import com.selnonex.piada.data.models.Restaurant
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.helpers.roundCurrencyToString
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.joda.time.DateTime

/**
 * Keeps only a little state of its own: the tip flags, the pending tip job and triedToSetTime.
 * Every row on screen is rebuilt from BagViewModel LiveData, so redrawing any section only needs
 * the latest emitted value.
 */
class Checkout : Fragment() {
    /**
     * Assigned in onCreate. Touching it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: BagViewModel
    /**
     * Kept as a field because tipTextWatcher has no view parameter, yet it must pass the root view
     * on to debounceTipUpdate.
     */
    private lateinit var checkoutView: View
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Describes one row for addFeeToLayout. When discount is true the amount gets a "- $" prefix
     * and the label gets the padded style. A non-null couponcode makes the row tappable for
     * removal. A discounttype of "automatic" sends that tap to the auto-applied rewards prompt
     * instead of the promo removal dialog.
     */
    class DiscountObject(var label: String?, var amount: Double?, var discount: Boolean, var couponcode: String?, var discounttype: String? = null)

    /**
     * Set to true after any tap on a preset tip button and never reset in this class. Once it is
     * true, buildBasketPricing stops copying the basket tip into the tip field.
     */
    private var tipSet: Boolean = false
    /**
     * Holds the last tip passed to setTipUpdate. afterTextChanged compares the typed value with
     * it, so a field showing "2.50" while currentTip is 2.5 schedules no new update.
     */
    private var currentTip: Double = 0.0

    /**
     * The one pending debounced tip update. debounceTipUpdate replaces it, and handleSubmitOrder
     * checks whether it is still active before submitting.
     */
    private var updateTipJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the view model to the activity means its LiveData can already hold data when
        // this fragment's view is created. The null checks at the end of onCreateView rely on that
        // cache. A fragment with no activity throws here.
        viewModel = activity?.let {
            ViewModelProviders.of(it).get(BagViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        // Used only by onResume to log the checkout event.
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Stored in checkoutView before any listener is installed, so the tip watcher never sees
        // the lateinit field unset.
        val view = inflater.inflate(R.layout.fragment_ordering_checkout, container, false)
        checkoutView = view

        (activity as? TabActivity)?.setLoader(view, true)
        (activity as? TabActivity)?.topBarConfig(
            R.color.transparentGrayClear, R.color.black,
            R.color.colorPrimaryOrange, true, false, true
            , true, null, true
        )

        // The order type row and the delivery address row both lead to the same handoff-mode
        // destination.
        var orderTypeRow = view.findViewById<View>(R.id.order_type_row)
        orderTypeRow.setSingleClickListener {
            findNavController().navigate(R.id.action_checkout_to_handoff_mode)
        }

        var deliveryAddrRow = view.findViewById<View>(R.id.delivery_addr_row)
        deliveryAddrRow.setSingleClickListener {
            findNavController().navigate(R.id.action_checkout_to_handoff_mode)
        }

        var rewardView = view.findViewById<View>(R.id.rewards_row)
        rewardView.setSingleClickListener {
            // A null offline value counts as online. Only an explicit true blocks the rewards
            // screen and shows the error dialog instead.
            if(viewModel.mStoreOffline.value == null || viewModel.mStoreOffline.value == false) {
                findNavController().navigate(R.id.action_checkout_to_apply_rewards)
            } else{
                (activity as? TabActivity)?.popErrorDialog(view,"Error","Rewards cannot be applied while the store is not accepting digital orders.")
            }
        }

        var paymentView = view.findViewById<View>(R.id.payment_row)
        paymentView.setSingleClickListener {
            // An exact double comparison: the payment screen opens for any remaining balance other
            // than exactly 0.0, including negative values.
            if(viewModel.getRemainingBalance() != 0.0) {
                findNavController().navigate(R.id.action_checkout_to_payment_method)
            }
        }

        val promoView = view.findViewById<View>(R.id.promo_row)
        promoView.setSingleClickListener {
            // When the basket has a fundraiser organisation custom field, tapping the promo row
            // first asks to remove the fundraiser rather than opening the promo entry dialog. With
            // no basket loaded, the promo dialog opens directly.
            val basket = viewModel.mBasket.value
            val fundraiserOrg = context?.resources?.getString(R.string.custom_field_fundraiser_org)
            val fundraiser : String? = basket?.fundraiserOrg(fundraiserOrg)

            viewModel.checkRewardsApplied()
            if (basket != null) {
                if(fundraiser.isNullOrEmpty()) {
                    applyPromoCodeDialog(view)
                } else {
                    removeFundraiserDialog(view,fundraiser!!)
                }
            } else {
                applyPromoCodeDialog(view)
            }
        }

        val fundraiserView = view.findViewById<View>(R.id.fundraiser_row)
        fundraiserView.setSingleClickListener {
            val basket = viewModel.mBasket.value
            val fundraiserOrg = context?.resources?.getString(R.string.custom_field_fundraiser_org)
            val fundraiser : String? = basket?.fundraiserOrg(fundraiserOrg)
            // Does nothing unless the basket carries a non-empty fundraiser value.
            if (!fundraiser.isNullOrEmpty()) {
                removeFundraiserDialog(view,fundraiser!!)
            }
        }

        // Submission goes through handleSubmitOrder so that a pending debounced tip can finish
        // first.
        val placeOrderView = view.findViewById<View>(R.id.item_bottom_bar)
        placeOrderView.setSingleClickListener {
            handleSubmitOrder(view)
        }

        var timeRow = view.findViewById<View>(R.id.time_row)
        timeRow.setSingleClickListener {
            pickDateTime(view, requireFragmentManager())
        }

        // Each event wrapper gives its content out once through getContentIfNotHandled, so a
        // re-delivered event on view recreation does not run setLoader again.
        viewModel.cancelledSubmit.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as? TabActivity)?.setLoader(view,true)
            }
        })

        // The order matters. Payment methods are adjusted to the new price first, then the
        // options, item list and pricing sections are rebuilt, and last the time text is set. With
        // an empty timewanted, that last step may submit the earliest ready time.
        viewModel.mBasket.observe(viewLifecycleOwner, Observer { basket ->
            basket?.let {
                // Runs on every basket emission, before any of the rows below are rebuilt.
                viewModel.adjustPaymentMethodsAfterPriceChange()
                buildBasketOptions(view, it)
                buildBasketList(view, it)
                buildBasketPricing(view, it)
                // A null calendar makes setOrderDateText read the basket's timewanted string
                // instead.
                setOrderDateText(view, null, it.timewanted)
            }
        })

        viewModel.mLocation.observe(viewLifecycleOwner, Observer { location ->
            location?.let {
                setLocationText(view, it)
            }
        })

        viewModel.mStoreMessages.observe(viewLifecycleOwner, Observer { messages ->
            setStoreMessages(view,inflater,messages)
        })

        viewModel.mBasketBillingAccounts.observe(viewLifecycleOwner, Observer { billingAccounts ->
            buildBillingAccountList(view,billingAccounts)
        })

        // A signed-out user leads to removeUserData and the rewards row being hidden. Any non-null
        // user shows the row again.
        viewModel.mUser.observe(viewLifecycleOwner, Observer { user ->
            if(user != null) {
                view.findViewById<TableRow>(R.id.rewards_row).visibility = View.VISIBLE
            } else{
                viewModel.removeUserData()
                view.findViewById<TableRow>(R.id.rewards_row).visibility = View.GONE
            }
        })

        // Stops any pending wait in the view model before showing the dialog. The title comes from
        // mErrorTitle, or "Error" when that is null.
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as? TabActivity)?.setLoader(view,true)
                viewModel.cancelWait()
                val errorTitle = viewModel.mErrorTitle.value ?: "Error"

                (activity as? TabActivity)?.popErrorDialog(view,errorTitle,it)
            }
        })

        viewModel.mStoreOffline.observe(viewLifecycleOwner, Observer { storeOffline ->
            toggleStoreOfflineBanner(view,storeOffline)
        })

        // The event's Boolean content is passed straight to setLoader as its second argument.
        viewModel.tipSetFinished.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let{ complete ->
                (activity as? TabActivity)?.setLoader(view,complete)
            }
        })

        // The round-up switch is disabled while a round-up change is in progress and enabled again
        // when the event content is false.
        viewModel.mSettingRoundUp.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let { settingRoundUp ->
                val switch = view.findViewById<SwitchCompat>(R.id.switch_roundup)
                switch.isEnabled = !settingRoundUp
            }
        })

        viewModel.rewardApplied.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as? TabActivity)?.setLoader(view,true)
            }
        })

        viewModel.promoApplied.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as? TabActivity)?.setLoader(view,true)
            }
        })

        // The round-up amount is shown only while the switch is checked. Otherwise the donations
        // total text is reset to $0.00.
        viewModel.mBasketRoundupAmount.observe(viewLifecycleOwner, Observer { roundupAmount ->
            if(roundupAmount != null && view.findViewById<SwitchCompat>(R.id.switch_roundup).isChecked){
                setRoundupText(view,roundupAmount)
            } else {
                setRoundupText(view,0.0)
            }
        })


        viewModel.cancelledSubmit.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as? TabActivity)?.setLoader(view,true)
            }
        })

        // The view model's message is shown in a dialog titled "Payments Adjusted".
        viewModel.paymentsUpdated.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                (activity as? TabActivity)?.setLoader(view,true)
                (activity as? TabActivity)?.popErrorDialog(view,"Payments Adjusted",it)
            }
        })

        viewModel.mDefaultBillingAccount.observe(viewLifecycleOwner, Observer {defaultBillingMethod ->
            defaultBillingMethod?.let{
                // Uses an equality check with false, so a null flag does not trigger
                // initialization. Only an explicit false makes initializeUserDefaultPayment run
                // for the new default account.
                if (viewModel.mHasSetDetaultBillingAccount.value == false) {
                    viewModel.initializeUserDefaultPayment()
                }
            }
        })

        // Listeners are installed after the observers and before the data requests below.
        initializeTipListeners(view)
        initializeRoundUpListener(view,layoutInflater,parentFragmentManager)

        // The location and the fees and taxes are requested every time the view is created.
        // Billing accounts, user, basket and rewards are fetched only when the activity-scoped
        // view model has no value yet.
        viewModel.getLocation()

        if (viewModel.mSavedBillingAccounts.value == null) {
            viewModel.getBillingAccounts()
        }

        if(viewModel.mUser.value == null) {
            viewModel.getUser()
        }

        if(viewModel.mBasket.value == null) {
            viewModel.getBasket()
        }

        if (viewModel.mRewards.value == null) {
            viewModel.getRewards()
        }

        viewModel.getBasketFeesTaxes()

        return view
    }

    /**
     * Inflates one partial_store_message row per message into store_messages_container. A null or
     * empty array hides that container.
     */
    private fun setStoreMessages(view: View, inflater: LayoutInflater, messages: Array<String>?) {
        val messageContainer : LinearLayout = view.findViewById<LinearLayout>(R.id.store_messages_container)
        // Clears storeMessagesWrapper on every emission before any rows are added.
        getView()!!.findViewById<LinearLayout>(R.id.storeMessagesWrapper).removeAllViews()

        if(messages != null && messages.size > 0) {
            getView()!!.findViewById<LinearLayout>(R.id.storeMessagesWrapper).visibility = View.VISIBLE
            for (message:String in messages) {
                var item = inflater.inflate(R.layout.partial_store_message,messageContainer,false)
                item.findViewById<TextView>(R.id.storeMessageBody)?.text = message
                messageContainer.addView(item)
            }
        } else {
            messageContainer.visibility = View.GONE
        }
    }

    /**
     * Wraps the three preset buttons and the tip field in Ref.ObjectRef holders and passes them to
     * the per-percentage listener classes. Each tap runs its listener, then sets tipSet and hides
     * the keyboard.
     */
    fun initializeTipListeners(view : View) {
        val tip1 = view.findViewById<View>(R.id.btn_tip_10)
        val tip2 = view.findViewById<View>(R.id.btn_tip_15)
        val tip3 = view.findViewById<View>(R.id.btn_tip_20)
        val tipField = view.findViewById<EditText>(R.id.tip_field)
        // Each preset view is cast to Button, so a layout that uses a different view type there
        // throws ClassCastException.
        val btns = listOf(tip1, tip2, tip3).map { b -> Ref.ObjectRef<Button>().apply { element = b as Button } }
        val tipFieldRef = Ref.ObjectRef<EditText?>().apply { element = tipField }

        tip1.setSingleClickListener {
            CheckoutTip10Listener(btns[0], btns[1], btns[2], this, tipFieldRef, view).invoke(it)
            tipSet = true
            hideKeyboard(view)
        }

        tip2.setSingleClickListener {
            CheckoutTip15Listener(btns[0], btns[1], btns[2], this, tipFieldRef, view).invoke(it)
            tipSet = true
            hideKeyboard(view)
        }

        tip3.setSingleClickListener {
            // CheckoutTip20Listener takes view before tipFieldRef, the reverse of the 10 and 15
            // percent listeners.
            CheckoutTip20Listener(btns[0], btns[1], btns[2], this, view, tipFieldRef).invoke(it)
            tipSet = true
            hideKeyboard(view)
        }

        // Typed tips go through tipTextWatcher and the debounce, not through the preset listeners.
        tipField.addTextChangedListener(tipTextWatcher)
    }

    fun initializeRoundUpListener(view : View, inflater : LayoutInflater, parentFragmentManager : FragmentManager){
        val switch = view.findViewById<SwitchCompat>(R.id.switch_roundup)
        // The listener also fires when buildBasketPricing sets isChecked in code. The inequality
        // check there limits this to real differences, so redrawing the same basket does not call
        // toggleRoundUp again.
        switch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.toggleRoundUp(isChecked)
        }

        val infoButton = view.findViewById<ImageView>(R.id.gives_info_button)
        infoButton.setSingleClickListener {
          openGivesInfo(it,inflater,parentFragmentManager)
        }
    }

    /**
     * Tries to open the page in one specific app package first. If no activity can handle that
     * intent, it opens the same page with any app that can view it.
     */
    fun openGivesInfo(view : View, inflater : LayoutInflater, parentFragmentManager : FragmentManager){
        val uri = Uri.parse("https://www.restaurant.example/gives")

        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.instagram.android")

        val context = view.context
        if(isIntentAvailable(context!!,intent)){
            startActivity(intent)
        } else{
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.restaurant.example/gives")
            startActivity(intent)
        }

    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the same ones
     * startActivity would pick. An empty list means the package-restricted intent has no handler.
     */
    private fun isIntentAvailable(ctx: Context, intent: Intent): Boolean {
        val packageManager = ctx.packageManager
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    /**
     * Only afterTextChanged does any work. Each edit, including setText calls made by this class,
     * schedules or skips a debounced update.
     */
    internal var tipTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            charSequence: CharSequence, i: Int,
            i1: Int, i2: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
            val tipAmount = editable.toString()
            try {
                // Debounced: the tip is updated and the keyboard closed
                // after a pause in typing.
                if (tipAmount.length > 0 && (tipAmount.toDouble() != currentTip)) {
                    debounceTipUpdate(checkoutView, tipAmount);
                } else if (tipAmount.length == 0) {
                    // Set to zero if empty
                    debounceTipUpdate(checkoutView, "0.00");
                }
            } catch (nfEx: NumberFormatException) {
                debounceTipUpdate(checkoutView, "0.00"); // bad input
                (activity as? TabActivity)?.popSnack("Please enter a valid number for tip.", true)
            }
        }

        override fun onTextChanged(
            charSequence: CharSequence, i: Int,
            i1: Int, i2: Int
        ) {
        }
    }

    /**
     * Repeats the top bar setup from onCreateView, so returning from another screen restores it.
     * BEGIN_CHECKOUT is logged on every resume, not once per checkout.
     */
    override fun onResume() {
        (activity as? TabActivity)?.topBarConfig(R.color.transparentGrayClear, R.color.black,
            R.color.colorPrimaryOrange, true, false,true, true,null,true)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME,"Checkout")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT,bundle)
        super.onResume()
    }

    /**
     * Cancels any pending view-model wait and calls setLoader with true before the fragment leaves
     * the foreground.
     */
    override fun onPause() {
        viewModel.cancelWait()
        (activity as? TabActivity)?.setLoader(requireView(),true)


        super.onPause()
    }

    fun setTipUpdate(view: View, tip: String) {
        val tipField = view.findViewById<EditText>(R.id.tip_field)
        viewModel.setTip(tip.toDouble())
        setTipSelectedByPercent(view, tip.toDouble())
        currentTip = tip.toDouble()

        // An empty field is refilled with "0.00". That setText fires the watcher again, but 0.0
        // then matches currentTip, so no further job starts.
        if(tipField.text != null) {
            if (tipField.text.equals("") || tipField.text.toString().equals("")) {
                tipField.setText("0.00")
            }
        } else {
            tipField.setText("0.00")
        }

    }

    /**
     * Example: typing "1", "12", "12.5" within three seconds of each other cancels the first two
     * jobs. Only "12.5" reaches setTipUpdate, three seconds after the last keystroke.
     */
    fun debounceTipUpdate(view: View, tip: String) {
        // should prevent duplicate calls
        updateTipJob?.let { job ->
            if(job.isActive) {
                job.cancel()
            }
        }

        // Launched in lifecycleScope, so the job is cancelled when the fragment is destroyed. The
        // delay runs on the Default dispatcher.
        updateTipJob = (lifecycleScope).launch(Dispatchers.Default) {
            delay(3000)
            hideKeyboard(view)
            try {
                (activity as? TabActivity)?.runOnUiThread {
                    setTipUpdate(view, tip)
                }
            } catch (e: Throwable) {

            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Clears the selected state of all three preset tip buttons.
     */
    fun resetTipSelected(view: View) {
        val tip1 = view.findViewById<Button>(R.id.btn_tip_10)
        val tip2 = view.findViewById<Button>(R.id.btn_tip_15)
        val tip3 = view.findViewById<Button>(R.id.btn_tip_20)

        tip1.isSelected = false
        tip2.isSelected = false
        tip3.isSelected = false
    }

    /**
     * Expects mBasket to hold a basket, because total is read with !!. The base is total minus the
     * current basket tip and the handoff charge. The new tip is turned into a percentage of that
     * base and rounded to one decimal with HALF_EVEN.
     */
    fun setTipSelectedByPercent(view: View, tipAmount: Double) {
        val basket = viewModel.mBasket.value

        val tip1 = view.findViewById<Button>(R.id.btn_tip_10)
        val tip2 = view.findViewById<Button>(R.id.btn_tip_15)
        val tip3 = view.findViewById<Button>(R.id.btn_tip_20)

        var preTaxTotal = basket?.total!!.toDouble() + 0.0
        if (basket != null) {
            preTaxTotal = preTaxTotal - basket.tip
            preTaxTotal = preTaxTotal - basket.customerhandoffcharge
        }

        // A base below 1.0 is raised to 1.0, so an empty or fully discounted basket never divides
        // by zero.
        if (preTaxTotal < 1.0) {
            preTaxTotal = 1.0
        }

        var percent = 0.00
        // Example: total 24.75 and basket tip 2.25 give a base of 22.50. A new tip of 3.38 gives
        // 15.02 percent, which rounds to 15.0 and selects the second button. A tip of zero or less
        // leaves percent at 0.
        if (tipAmount.toFloat() > 0) {
            val TipPercent = tipAmount / preTaxTotal
            var percentPre = TipPercent * 100
            percent = BigDecimal(percentPre).setScale(1, RoundingMode.HALF_EVEN).toDouble()
        }

        // Only exact 10.0, 15.0 or 20.0 after rounding highlights a button. Any other value clears
        // all three, which marks a custom tip.
        if (percent == 10.00) {
            // Button 1 == 10%
            tip1.isSelected = true
            tip2.isSelected = false
            tip3.isSelected = false
        } else if (percent == 15.00) {
            // Button 2 == 15%
            tip1.isSelected = false
            tip2.isSelected = true
            tip3.isSelected = false
        } else if (percent == 20.00) {
            // Button 3 == 20%
            tip1.isSelected = false
            tip2.isSelected = false
            tip3.isSelected = true
        } else {
            // "Custom Tip"
            // All Unselected
            tip1.isSelected = false
            tip2.isSelected = false
            tip3.isSelected = false
        }
    }

    /**
     * Base = total − tip − handoff charge − totaldonations, each part used only when it is
     * positive. The result is base × percent / 100. Example: total 30, tip 3, charge 2, donations
     * 0.5 give a base of 24.5, so 15 returns 3.675, unrounded.
     */
    fun getTipPercent(percent: Int): Double {
        val basket = viewModel.mBasket.value

        var subtotal = 0.00
        if (basket != null) {
            basket.total
            if (basket.total > 0) {
                subtotal += basket.total
            }
        }

        if (basket != null) {
            if(basket.tip > 0) {
                subtotal -= basket.tip
            }
        }

        if (basket != null) {
            if (basket.customerhandoffcharge > 0) {
                subtotal -= basket.customerhandoffcharge
            }
        }

        val discounts = basket?.totaldonations
        if(discounts != null && discounts > 0.0) {
            subtotal -= discounts
        }

        return subtotal * (percent * 0.01)
    }

    /**
     * The amount goes through roundCurrencyToString before it is shown in the donations total.
     */
    fun setRoundupText(view: View, amount: Double){

        view.findViewById<TextView>(R.id.checkout_donations_total).text = "$" + roundCurrencyToString(amount)
    }

    /**
     * Clears the table before adding rows, so repeated basket emissions do not duplicate items.
     */
    fun buildBasketList(view: View, basket: Basket) {
        val list_view = view.findViewById<TableLayout>(R.id.basket_items_list)
        list_view.removeAllViews()
        for (option in basket.products) {
            addRowToLayout(view, option)
        }
    }

    /**
     * Inflates one partial_bag_item row into basket_items_list. A quantity above 1 is shown as "2x
     * Name". Choices are joined with the default ", " separator. The item's totalcost is appended
     * as it is, without roundCurrencyToString.
     */
    fun addRowToLayout(view: View, option: BasketItem) {
        val list_view = view.findViewById<TableLayout>(R.id.basket_items_list)

        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val ll = LinearLayout(view.context)
        ll.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val child =
            inflater.inflate(R.layout.partial_bag_item, list_view, false)

        // populate values
        val item_title_view = child.findViewById<TextView>(R.id.item_title)
        val price_view = child.findViewById<TextView>(R.id.item_price)
        val choices_view = child.findViewById<TextView>(R.id.item_choices)
        val notes_view = child.findViewById<TextView>(R.id.item_special_instructions)

        val choices: String = option.choices.joinToString()

        if (option.quantity > 1) {
            item_title_view?.text = "${option.quantity}x ${option.name}"
        } else {
            item_title_view?.text = option.name
        }

        price_view?.text = "$" + option.totalcost

        // No choices hides the choices line. A non-empty list shows the joined text.
        if (choices != null && choices.isNotEmpty()) {
            choices_view?.text = choices
        } else {
            choices_view?.visibility = View.GONE
        }

        // Special instructions show only when they are neither null nor an empty string.
        if(option.specialinstructions != null && option.specialinstructions != "") {
            notes_view?.visibility = View.VISIBLE
            notes_view?.text = option.specialinstructions
        } else {
            notes_view?.visibility = View.GONE
        }

        list_view.addView(child)
    }

    /**
     * Sets the handoff label, picks an icon by deliverymode and shows the address row for delivery
     * or dispatch baskets. Any mode not listed, including null, keeps the counter pickup icon.
     */
    fun buildBasketOptions(view: View, basket: Basket) {
        val order_rewards_text = view.findViewById<TextView>(R.id.order_rewards_text)
        val order_promo_text = view.findViewById<TextView>(R.id.order_promo_text)
        val order_type_text = view.findViewById<TextView>(R.id.order_type_text)
        val order_type_icon = view.findViewById<ImageView>(R.id.order_type_icon)
        val delivery_addr_row = view.findViewById<TableRow>(R.id.delivery_addr_row)
        val delivery_addr_text = view.findViewById<TextView>(R.id.delivery_addr_text)

        order_type_text.text = basket.friendlyHandoffMode

        var iconResource = requireContext().getDrawable(R.drawable.ic_icon_counter_pickup)

        if(basket.deliverymode == "drivethru"){
            iconResource = requireContext().getDrawable(R.drawable.ic_icon_window_pickup)
        } else if(basket.deliverymode == "dinein") {
            iconResource = requireContext().getDrawable(R.drawable.ic_icon_dine_in)
        } else if(basket.deliverymode == "curbside") {
            iconResource = requireContext().getDrawable(R.drawable.ic_icon_grab_and_go)
        } else if(basket.deliverymode == "curbside_real") {
            iconResource = requireContext().getDrawable(R.drawable.ic_icon_curbside)
            // Only the "curbside_real" mode asks the view model to fill in curbside vehicle data.
            // The completion callback is empty.
            viewModel.populateCurbsideVehicle { }
        } else if(basket.deliverymode == "delivery" || basket.deliverymode == "dispatch") {
            iconResource = requireContext().getDrawable(R.drawable.ic_icon_delivery)
        }

        order_type_icon.setImageDrawable(iconResource)

        if (basket.deliverymode == "delivery" || basket.deliverymode == "dispatch") {
            val address = basket.deliveryaddress
            if (address != null) {
                delivery_addr_row.visibility = View.VISIBLE
                // The address is joined as street, zip code, then city, with single spaces.
                delivery_addr_text.text = address.streetaddress + " " + address.zipcode + " " + address.city
            } else {
                delivery_addr_row.visibility = View.GONE
            }
        } else {
            delivery_addr_row.visibility = View.GONE
        }

        // The rewards label is "Applied" or "Off", depending on checkRewardsApplied at the time of
        // this emission.
        if(viewModel.checkRewardsApplied()) {
            order_rewards_text.text = "Applied"
        } else {
            order_rewards_text.text = "Off"
        }
    }

    /**
     * Shows the restaurant's name in the location row.
     */
    fun setLocationText(view: View, restaurant: Restaurant) {
        val location_view = view.findViewById<TextView>(R.id.location)

        location_view.text = restaurant.name
    }

    /**
     * Shows the first account's description, with "(+n)" added for the remaining accounts. Three
     * accounts give the first description followed by "(+2)". first() throws on an empty list, so
     * at least one account is required.
     */
    fun setPaymentText(view: View, billingAccounts: List<BasketBillingAccount>) {
        val order_cc_text = view.findViewById<TextView>(R.id.order_cc_text)

        order_cc_text.text = if(billingAccounts.size > 1) {
            getPaymentTextFromAccount(billingAccounts.first()) + " (+" + (billingAccounts.size - 1) + ")"
        } else {
            getPaymentTextFromAccount(billingAccounts.first())
        }
    }

    fun getPaymentTextFromAccount(billingAccount : BasketBillingAccount) : String {
        return billingAccount.prettyAccountDescription()
    }

    /**
     * Rebuilds every price-related section from one basket: fundraiser, donations, discounts,
     * delivery fee, tip field, promo label, fees, round-up switch and totals. Later steps can
     * overwrite visibility or text set by earlier ones, so the order of these blocks matters.
     */
    fun buildBasketPricing(view: View, basket: Basket) {
        val basket_subtotal = view.findViewById<TextView?>(R.id.checkout_subtotal)
        val delivery_charge: TextView? = view.findViewById(R.id.checkout_delivery_charge)
        val delivery_row: TableRow = view.findViewById<TableRow>(R.id.checkout_delivery_row)
        val delivery_tip_row: TableRow = view.findViewById<TableRow>(R.id.checkout_delivery_tip_row)
        val basket_tax: TextView? = view.findViewById(R.id.checkout_tax)

        val basket_total: TextView? = view.findViewById(R.id.checkout_total)
        val place_order_text: TextView? = view.findViewById(R.id.place_order)
        val place_order_cost: TextView? = view.findViewById(R.id.place_order_cost)

        val discount_view: View = view.findViewById<View>(R.id.discounts_table)
        val discount_row: TableRow = view.findViewById(R.id.checkout_discount_row)


        val donations_amount : TextView = view.findViewById(R.id.checkout_donations_total)
        val donations_row : TableRow = view.findViewById(R.id.checkout_donations_row)


        var promo_text = view.findViewById<TextView>(R.id.order_promo_text)
        var fundraiser_row = view.findViewById<TableRow>(R.id.fundraiser_row)
        var fundraiser_text = view.findViewById<TextView>(R.id.fundraiser_text)

        val tip_field = view.findViewById<EditText>(R.id.tip_field)

        val fee_view = view.findViewById<TableLayout>(R.id.fees_table)

        val roundup_switch = view.findViewById<SwitchCompat>(R.id.switch_roundup)

        var fundraiserOrg : String? = null
        // Finds the custom field whose id equals the fundraiser resource string. With several
        // matches, the last non-empty value wins.
        if(basket.customfields != null && basket.customfields!!.size > 0) {
            for (field in basket.customfields!!) {
                if(field.id == getString(R.string.custom_field_fundraiser_org)){
                    if(field.value != "") {
                        fundraiserOrg = field.value
                    }
                }
            }
        }

        // A fundraiser blanks the promo label and shows its own row.
        if(fundraiserOrg != null){
            promo_text.text = ""
            fundraiser_text.text = fundraiserOrg
            fundraiser_row.visibility = View.VISIBLE
        } else {
            fundraiser_row.visibility = View.GONE
        }

        //donations
        var totalDonationsAmount : Double? = basket.totaldonations
        // Null or non-positive donations only reset the text to $0.00. The row's visibility is not
        // changed on that branch.
        if(totalDonationsAmount != null && totalDonationsAmount > 0.0) {
            donations_row.visibility = View.VISIBLE
            donations_amount.text = "$" + roundCurrencyToString(totalDonationsAmount)
        } else{
            donations_amount.text = "$0.00"
        }

        // The newer discount data, either a discounts list or applied rewards, rebuilds the table
        // from scratch. Only entries with an amount above 0.0 get a row. Titles fall back to
        // "Discount". Each row carries its coupon code or reward reference so it can be tapped to
        // remove it.
        if ((basket.discounts != null && basket.discounts!!.isNotEmpty()) || (basket.appliedrewards != null  && basket.appliedrewards!!.isNotEmpty() )) {
            val discounts = discount_view as TableLayout
            discounts.removeAllViews()
            discounts.visibility = View.VISIBLE
            discount_row.visibility = View.VISIBLE

            for(discount in basket.discounts.orEmpty()) {
                if (discount.amount != null && discount.amount!! > 0.0) {

                    var amountTitle = "Discount"
                    if(!discount.description.isNullOrEmpty()) {
                        amountTitle = discount.description!!
                    }
                    addFeeToLayout(view, discount_view,DiscountObject(amountTitle,discount.amount, true, discount.couponcode, discount.discounttype))
                }
            }

            if (basket.appliedrewards != null) {
                for(reward in basket.appliedrewards!!){
                    if(reward.value != null && reward.value!! > 0.0) {
                        var rewardTitle = reward.label
                        if(rewardTitle.isNullOrEmpty()) {
                            rewardTitle = "Discount"
                        }
                        addFeeToLayout(view, discount_view, DiscountObject(rewardTitle, reward.value, true, reward.reference))
                    }
                }
            }


        } else {

            // FOR old rewards mode.
            if (basket.discount > 0f) {

                val discounts = discount_view as TableLayout
                discounts.removeAllViews()
                discounts.visibility = View.VISIBLE
                discount_row.visibility = View.VISIBLE
                addFeeToLayout(view, discount_view, DiscountObject("Rewards and Discounts", basket.discount.toDouble(), true, ""))
            } else {
                (discount_view as TableLayout).visibility = View.GONE
                discount_row.visibility = View.GONE
                (discount_view as TableLayout).removeAllViews()
            }
        }

        // Only "dispatch" shows the delivery charge and delivery tip rows, with "FREE" for a zero
        // charge. "dinein" and every other mode hide them. Each branch sets its own label on the
        // place order button.
        if (basket.deliverymode == "dispatch") {
            delivery_row.visibility = View.VISIBLE
            delivery_tip_row.visibility = View.VISIBLE
            if (basket.customerhandoffcharge == 0f) {
                delivery_charge?.text = "FREE"
            } else {
                delivery_charge?.text = "$" + roundCurrencyToString(basket.customerhandoffcharge.toDouble())
            }
            place_order_text?.text = "Place Delivery Order"
        } else if(basket.deliverymode == "dinein") {
            delivery_row.visibility = View.GONE
            delivery_tip_row.visibility = View.GONE
            delivery_charge?.text = ""
            place_order_text?.text = "Place Dine In Order"
        } else {
            delivery_row.visibility = View.GONE
            delivery_tip_row.visibility = View.GONE
            delivery_charge?.text = ""
            place_order_text?.text = "Place Pick Up Order"
        }



        // While no preset tip has been tapped, a non-empty field that differs from basket.tip is
        // overwritten. Example: tip 2.5 with field "2.50" compares "2.5" to "2.5" and is left
        // alone. Field "3" compares "3.0" to "2.5" and becomes "2.5". An empty field is never
        // filled here.
        val tipFieldText = tip_field.text.toString()
        val tipAmount = basket.tip
        if(!tipSet) {
            try {
                if (tipFieldText != "" && basket.tip.toString() != tipFieldText.toDouble().toString()) {
                    // This setText fires tipTextWatcher, which schedules a debounced setTip unless
                    // the new value equals currentTip.
                    tip_field.setText(basket.tip.toString())
                }
            } catch (nfEx: NumberFormatException) {
                tip_field.setText("0.00")
                (activity as? TabActivity)?.popSnack("Please enter a valid number for tip.", true)
            }
        }

        // A coupon shows "Applied" only while no rewards are applied. With rewards, the promo
        // label stays blank.
        if(basket.coupon != null) {
            if(!viewModel.checkRewardsApplied()){
                promo_text.text = "Applied"
            } else {
                promo_text.text = ""
            }
        } else {
            promo_text.text = ""
        }

        // Runs after the discount block. When there is no fundraiser and the discounts list is
        // null or empty, this sets "Enter Code" and hides discount_row, even if the rewards branch
        // above had shown it.
        if(fundraiserOrg == null && (basket.discounts == null || basket.discounts!!.size < 1)) {
            promo_text.text = "Enter Code"
            discount_row.visibility = View.GONE
        }

        // Fee rows are rebuilt on each emission with a null coupon code, so they cannot be tapped
        // for removal.
        if (basket.fees != null) {
            fee_view.removeAllViews()
            fee_view.visibility = View.VISIBLE
            for (fee in basket.fees!!) {
                addFeeToLayout(view, fee_view, DiscountObject(fee.description, fee.amount,false, null))
            }
        } else {
            fee_view.visibility = View.GONE
            fee_view.removeAllViews()
        }

        // Brings the switch in line with the basket only when the two differ, which limits the
        // listener's toggleRoundUp call to real changes.
        if(roundup_switch.isChecked != basket.hasRoundUpEnabled()) {
            roundup_switch.isChecked = basket.hasRoundUpEnabled()
        }

        // All four amounts go through roundCurrencyToString. The place order button repeats the
        // basket total.
        basket_subtotal?.text = "$" + roundCurrencyToString(basket.subtotal.toDouble())
        basket_tax?.text = "$" + roundCurrencyToString(basket.salestax)
        basket_total?.text = "$" + roundCurrencyToString(basket.total.toDouble())
        place_order_cost?.text = "$" + roundCurrencyToString(basket.total.toDouble())
    }

    /**
     * Adds nothing when the label or the amount is null. The tap handler for removal sits on the
     * whole inflated row, and fee_remove only changes visibility.
     */
    fun addFeeToLayout(view: View, list_view: TableLayout, amount_obj: DiscountObject) {
        if(amount_obj.label != null && amount_obj.amount != null ) {
            val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val child =
                inflater.inflate(R.layout.partial_fee_row, list_view, false)

            val fee_label = child.findViewById<TextView?>(R.id.fee_label)
            val fee_amount = child.findViewById<TextView?>(R.id.fee_amount)
            val fee_remove = child.findViewById<TextView?>(R.id.fee_remove)

            fee_label?.text = amount_obj.label

            if(amount_obj.discount){
                fee_label?.setTextAppearance(R.style.SmallTableTextViewsExtraPadding)
                fee_amount?.text = "- $" + roundCurrencyToString(amount_obj.amount!!)
            } else {
                fee_amount?.text = "$" + roundCurrencyToString(amount_obj.amount!!)
            }

            if(amount_obj.couponcode != null) {
                fee_remove?.visibility = View.VISIBLE
                child?.let {
                    it.setSingleClickListener {
                        // Automatic discounts open the prompt that leads to the promo dialog. Any
                        // other discount with a code opens the removal confirmation for that code.
                        if(amount_obj.discounttype == "automatic"){
                            promptForAutoAppliedRewardsRemoval(view)
                        } else {
                            removePromoCodedialog(view, amount_obj.couponcode!!)
                        }
                    }
                }
            } else {
                fee_remove?.visibility = View.GONE
            }

            list_view.addView(child)
        }
    }

    /**
     * The offline banner is shown for true and hidden for false.
     */
    fun toggleStoreOfflineBanner(view: View, offline : Boolean){
        val bannerView = view.findViewById<LinearLayout>(R.id.storeOfflineBanner)

        if(offline) {
            bannerView.visibility = View.VISIBLE
        } else {
            bannerView.visibility = View.GONE
        }
    }

    /**
     * "Yes" closes this dialog and opens the promo entry dialog. "Cancel" only closes it. This
     * dialog itself calls nothing on the view model.
     */
    fun promptForAutoAppliedRewardsRemoval(view: View) {
        val builder = AlertDialog.Builder(view.context)

        builder.setTitle("Multiple Discounts")
        builder.setMessage("Applying this coupon will remove any other currently applied discounts or rewards. Continue?")
            .setCancelable(true)
            .setPositiveButton("Yes") { dialog, id ->

                acceptAutoApplyRewardRemoval(view,dialog)
            }
            .setNegativeButton("Cancel") { dialog, id ->
                cancelPromo(dialog)
            }
        val alert = builder.create()

        // The buttons are styled after show() because AlertDialog creates its buttons only when
        // shown, so getButton returns null before that.
        alert.show()
        alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextAppearance(view.context,R.style.pDialogBtnText)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextAppearance(view.context,R.style.pDialogBtnText)

        // alertTitle is the title view inside the AppCompat dialog layout. The safe call leaves
        // the title unstyled if that view is missing.
        var title = alert.findViewById<TextView>(R.id.alertTitle)
        title?.setTextAppearance(view.context,R.style.pHeadlineExtraBold)

    }

    /**
     * Chains to the promo entry dialog once the confirmation dialog is dismissed.
     */
    fun acceptAutoApplyRewardRemoval(view: View, dialog: DialogInterface) {
        cancelPromo(dialog)
        applyPromoCodeDialog(view)
    }

    /**
     * The input layout is inflated with no parent because the dialog supplies its own container.
     * "Apply" sends the field's text, even when it is empty, to applyPromo.
     */
    fun applyPromoCodeDialog(view: View) {
        // Dialog with promo code field input:
        val builder = AlertDialog.Builder(view.context)
        val inflater: LayoutInflater = layoutInflater
        builder.setTitle("Promo Code")

        val promoView = inflater.inflate(R.layout.partial_promo_dialog, null)
        val promoText = promoView.findViewById<EditText>(R.id.promo_code)

        builder.setView(promoView)
            .setCancelable(true)
            .setPositiveButton("Apply") { dialog, id ->
                applyPromo(
                    dialog,
                    promoText.text.toString(),
                    view
                )
            }
            .setNegativeButton("Cancel") { dialog, id ->
                cancelPromo(
                    dialog
                )
            }
        val alert = builder.create()

        alert.show()

        alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextAppearance(view.context,R.style.pDialogBtnText)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextAppearance(view.context,R.style.pDialogBtnText)

        var title = alert.findViewById<TextView>(R.id.alertTitle)
        title?.setTextAppearance(view.context,R.style.pHeadlineExtraBold)

    }

    /**
     * Used as the generic cancel action for every dialog in this class, not only the promo
     * dialogs.
     */
    fun cancelPromo(dialog: DialogInterface) {
        dialog.cancel()
    }

    /**
     * The dialog is closed and setLoader is called with false before the request. The promoApplied
     * and errorResponse observers call setLoader with true when the view model reports back.
     */
    fun applyPromo(dialog: DialogInterface, str: String, view: View) {
        dialog.cancel()
        (activity as? TabActivity)?.setLoader(view,false)
        viewModel.applyPromo(str)
    }

    /**
     * Same order as applyPromo: close the dialog, call setLoader, then send the removal request
     * for that code.
     */
    fun removePromo(dialog: DialogInterface, str: String, view: View) {
        dialog.cancel()
        (activity as? TabActivity)?.setLoader(view,false)
        viewModel.removePromo(str)
    }

    /**
     * With multipleDiscounts false, "Yes" removes the given code. With true, "Yes" opens the promo
     * entry dialog instead and the message and title change. The second setTitle replaces the
     * first.
     */
    fun removePromoCodedialog(view: View, couponcode: String, multipleDiscounts: Boolean = false) {
        // Dialog confirm that you want to remove that promo
        val builder = AlertDialog.Builder(view.context)

        var onRemove : (DialogInterface, Int) -> Unit = { dialog, _ -> removePromo(dialog, couponcode, view)}
        var message = "Are you sure you want to remove the currently applied promo code?"
        if(multipleDiscounts){
            onRemove  =  { _,_ -> applyPromoCodeDialog(view) }
            message =  "Applying a promotion will remove any other currently applied discounts or rewards. Continue?"
        }
        builder.setMessage(message)
            .setCancelable(true)
            .setPositiveButton("Yes", onRemove)
            .setNegativeButton("Cancel") { dialog, id ->
                cancelPromo(dialog)
            }
        val alert = builder.create()
        alert.setTitle("Remove Promo Code?")
        if(multipleDiscounts){
            alert.setTitle("Multiple Discounts")
        }
        alert.show()
        alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextAppearance(view.context,R.style.pDialogBtnText)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextAppearance(view.context,R.style.pDialogBtnText)
        var title = alert.findViewById<TextView>(R.id.alertTitle)
        title?.setTextAppearance(view.context,R.style.pHeadlineExtraBold)

    }

    /**
     * The custom field is removed by the same resource string that buildBasketPricing uses to find
     * the fundraiser.
     */
    fun removeFundraiser(dialog: DialogInterface) {
        dialog.cancel()
        val fundraiserOrg = getString(R.string.custom_field_fundraiser_org)
        viewModel.removeCustomField(fundraiserOrg)
    }

    /**
     * "Yes" only removes the fundraiser. The promo dialog is not opened afterward, so the user
     * taps the promo row again.
     */
    fun removeFundraiserDialog(view: View, fundraiser: String) {
        // Dialog confirm that you want to remove the fundraiser
        val builder = AlertDialog.Builder(view.context)

        builder.setMessage("Applying a coupon will remove the '" + fundraiser + "' fundraiser. Continue?")
            .setCancelable(true)
            .setPositiveButton("Yes") { dialog, id ->
                removeFundraiser(dialog)
            }
            .setNegativeButton("Cancel") { dialog, id ->
                cancelPromo(dialog)
            }
        val alert = builder.create()
        alert.setTitle("Remove Fundraiser?")
        alert.show()
        alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextAppearance(view.context,R.style.pDialogBtnText)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextAppearance(view.context,R.style.pDialogBtnText)
        var title = alert.findViewById<TextView>(R.id.alertTitle)
        title?.setTextAppearance(view.context,R.style.pHeadlineExtraBold)

    }

    /**
     * "Yes" removes the reward identified by rewardcode through removeReward.
     */
    fun removeRewardsDialog(view: View, rewardcode: String) {
        val builder = AlertDialog.Builder(view.context)

        builder.setMessage("Do you want to remove the reward applied to your basket?")
            .setCancelable(true)
            .setPositiveButton("Yes") { dialog, id ->
                removeReward(dialog, rewardcode, view)
            }
            .setNegativeButton("Cancel") { dialog, id ->
                cancelPromo(dialog)
            }
        val alert = builder.create()
        alert.setTitle("Remove rewards?")
        alert.show()
        alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextAppearance(view.context,R.style.pDialogBtnText)
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextAppearance(view.context,R.style.pDialogBtnText)

        var title = alert.findViewById<TextView>(R.id.alertTitle)
        title?.setTextAppearance(view.context,R.style.pHeadlineExtraBold)

    }

    /**
     * Unlike removePromo, the request is sent before the dialog is closed.
     */
    fun removeReward(dialog: DialogInterface, str: String, view: View) {
        (activity as? TabActivity)?.setLoader(view,false)
        viewModel.removeReward(str)
        dialog.cancel()
    }

    /**
     * A null or empty list hides the accounts row and returns. Otherwise a new layout manager and
     * adapter are set on every emission. The adapter's remove callback forwards the account id to
     * viewModel.removeBillingAccount, and a swipe handler is attached to the list.
     */
    fun buildBillingAccountList(view: View, items: List<BasketBillingAccount>?) {
        var billingAccountsWrapper = view.findViewById<TableRow>(R.id.billingAccountsWrapper)
        val billingAccountListContainer = view.findViewById<RecyclerView>(R.id.billingAccountsList)
        if(items == null || items.size == 0){
            billingAccountsWrapper.visibility = View.GONE
            return
        }
        if (items!!.size > 0) {
            billingAccountsWrapper.visibility = View.VISIBLE
            billingAccountListContainer.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            billingAccountListContainer.adapter = BillingAccountListAdapter(requireContext(),items, { BillingAccountId ->
                viewModel.removeBillingAccount(BillingAccountId)
            })
            // Swiping a billing account removes it
            val swipeHandler = CheckoutBillingAccountSwipeHandler(this, requireContext())
            ItemTouchHelper(swipeHandler).attachToRecyclerView(billingAccountListContainer)
        }
    }

    /**
     * Three cases. A given calendar is formatted. Otherwise a non-empty basket time string in
     * "yyyyMMdd HH:mm" is parsed and formatted. With neither, the earliest ready time is submitted
     * once and the text is left empty. Times on the current local day show as "h:mm a", such as
     * "6:30 PM"; other days add the short weekday and month/day.
     */
    fun setOrderDateText(view: View, calendar: Calendar?, stringDate: String?) {
        val order_time_text = view.findViewById<TextView>(R.id.order_time_text)
        var formatted_time= ""
        if(calendar != null) {
            // Use provide calendar time
            val jodaTime = org.joda.time.DateTime(calendar)
            var dateFormat = org.joda.time.format.DateTimeFormat.forPattern("E (M/d) h:mm a")
            if(jodaTime.toLocalDate() ==  org.joda.time.LocalDate()){
                dateFormat = org.joda.time.format.DateTimeFormat.forPattern("h:mm a")
            }
            formatted_time = dateFormat.print(jodaTime)

        } else if (stringDate != null && stringDate != "") {
            // Use basket date string
            val parser = org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd HH:mm")
            val timeWanted = parser.parseDateTime(stringDate)
            var dateFormat = org.joda.time.format.DateTimeFormat.forPattern("E (M/d) h:mm a")
            if(timeWanted.toLocalDate() ==  org.joda.time.LocalDate()){
                dateFormat = org.joda.time.format.DateTimeFormat.forPattern("h:mm a")
            }

            formatted_time = dateFormat.print(timeWanted)
        } else {
            // Use suggested earliest ready time
            val basket = viewModel.mBasket.value!!
            val earliestReadyTime = basket.calculatedEarliestReadyTime()
            if(!triedToSetTime) {
                setEarliestReadyTime(earliestReadyTime)
                triedToSetTime = true
            }
        }
        order_time_text.text = formatted_time
    }
    // only set time once
    private var triedToSetTime = false
    /**
     * Joda's monthOfYear is 1-based, which matches the month + 1 stored by the date picker
     * callback.
     */
    fun setEarliestReadyTime(dt: org.joda.time.DateTime) {
        viewModel.submitTimeWanted(dt.year,dt.monthOfYear,dt.dayOfMonth,dt.hourOfDay,dt.minuteOfHour)
    }

    /**
     * Builds the time picker first so the date callback can set its minimum time, then shows only
     * the date picker. Picking a date shows the time picker for that day. The Ref holders carry
     * the picked parts to CheckoutTimeSetListener.
     */
    private fun pickDateTime(view: View, fragmentManager: FragmentManager) {

        val dateCal: Calendar = Calendar.getInstance()
        val year = dateCal.get(Calendar.YEAR)
        val month = dateCal.get(Calendar.MONTH)
        val day = dateCal.get(Calendar.DAY_OF_MONTH)
        val hour = dateCal.get(Calendar.HOUR_OF_DAY)
        val minute = dateCal.get(Calendar.MINUTE)

        // Date and time the user picks
        val pickedDateTime: Calendar = Calendar.getInstance()


        val pickedYear = Ref.IntRef()
        val pickedMonth = Ref.IntRef()
        val pickedDay = Ref.IntRef()
        val pickedHour = Ref.IntRef()
        val pickedMinute = Ref.IntRef()

        //Once date has been selected, show time selector popup.
        val tpd: TimePickerDialog = TimePickerDialog.newInstance(CheckoutTimeSetListener(pickedDateTime, pickedHour, pickedMinute, this, pickedDay, pickedMonth, pickedYear, view), hour, minute, false)

        tpd.setAccentColor(view.context.getColor(R.color.colorPrimaryRed))

        tpd.setStartTime(pickedDateTime.get(Calendar.HOUR), pickedDateTime.get(Calendar.MINUTE))
        // Restricts the time picker to 15-minute steps, with a 1-hour step for hours.
        tpd.setTimeInterval(1, 15, 15)

        // Once the user selects a date, the time dialog is shown for that date.
        val dpd: DatePickerDialog = DatePickerDialog.newInstance({ view, year, monthOfYear, dayOfMonth ->
                pickedYear.element = year
                // Calendar months are 0-based. The Ref holds the 1-based month, while
                // pickedDateTime below keeps the 0-based value.
                pickedMonth.element = monthOfYear + 1
                pickedDay.element = dayOfMonth

                pickedDateTime.set(Calendar.YEAR, year)
                pickedDateTime.set(Calendar.MONTH, monthOfYear)
                pickedDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                // The returned calendar is either the earliest ready time or the start of the
                // day's window. Its hour and minute become the default picked time.
                val _finalDate = setMinimumTime(tpd, pickedDateTime)

                pickedDateTime.set(Calendar.HOUR_OF_DAY,  _finalDate.get(Calendar.HOUR_OF_DAY))
                pickedDateTime.set(Calendar.MINUTE,  _finalDate.get(Calendar.MINUTE))

                tpd.show(fragmentManager, "Timepickerdialog")
        }, year, month, day)

        dpd.setAccentColor(view.context.getColor(R.color.colorPrimaryRed))

        // The first selectable date is the basket's earliest ready time when it has one, otherwise
        // now.
        if(viewModel.mBasket.value?.earliestreadytime != null){
            var readyTime = viewModel.mBasket.value!!.calculatedEarliestReadyTime()
            dpd.minDate = readyTime.toCalendar(Locale.ENGLISH)
        } else{
            dpd.minDate = dateCal
        }

        val today = DateTime()
        // The latest date defaults to six days ahead. A known restaurant replaces it with
        // advanceorderdays and also disables the days it has no hours for.
        var lastAllowedDate = today.plusDays(6)

        if(viewModel.mBasket.value != null){
            val basket = viewModel.mBasket.value!!
            val basketRestaurant = basket.location

            if(basketRestaurant != null) {
                lastAllowedDate = today.plusDays(basketRestaurant.advanceorderdays)
                val closedDays = getClosedDaysInRange(today, basketRestaurant.advanceorderdays, basketRestaurant, basket.deliverymode)
                if(closedDays.isNotEmpty()) {
                    dpd.disabledDays = closedDays
                }
            }
        }

        dpd.maxDate = lastAllowedDate.toCalendar(Locale.ENGLISH)


        // The date picker shows first, then the time picker for the picked date.
        dpd.show(fragmentManager, "Datepickerdialog")
    }

    /**
     * Checks days 0 up to days − 1 from startDate. Any day for which getHoursForDay returns null
     * for this delivery mode is added as a closed day. Example: days = 3 checks today, tomorrow
     * and the day after.
     */
    fun getClosedDaysInRange(startDate : DateTime, days : Int, restaurant: Restaurant, deliverymode: String?) : Array<Calendar> {

        // Days in the range on which the restaurant has no hours for this delivery mode
        val closedDays = mutableListOf<Calendar>()
        var currentDate : DateTime

        (0 until days).forEach {
            if(it > 0){
                currentDate = startDate.plusDays(it)
            } else {
                currentDate = startDate
            }
            val dayOfWeek = currentDate.dayOfWeek().asShortText

            val readyTimes = restaurant.getHoursForDay(dayOfWeek,deliverymode)

            if(readyTimes == null){
                closedDays.add(currentDate.toCalendar(Locale.ENGLISH))
            }
        }

        return closedDays.toTypedArray()
    }

    /**
     * Does nothing and returns pickedDateTime when the basket has no earliest ready time.
     * Otherwise it builds the picked day's window from the restaurant's hours with a 15-minute
     * margin at each end, or 11:00 to 21:45 as a fallback, and sets the minimum to the later of
     * that window's start and the ready time.
     */
    fun setMinimumTime(tpd: TimePickerDialog, pickedDateTime: Calendar) : Calendar {

        var returnTime = pickedDateTime

        if(viewModel.mBasket.value?.earliestreadytime != null) {
            val basket = viewModel.mBasket.value!!

            var readyTime = basket.calculatedEarliestReadyTime()
            var calReadyTime = readyTime.toCalendar(Locale.ENGLISH)

            var transformedStart = Calendar.getInstance()
            transformedStart.set(Calendar.YEAR,pickedDateTime.get(Calendar.YEAR))
            transformedStart.set(Calendar.MONTH,pickedDateTime.get(Calendar.MONTH))
            transformedStart.set(Calendar.DATE, pickedDateTime.get(Calendar.DATE))

            var transformedEnd = Calendar.getInstance()
            transformedEnd.set(Calendar.YEAR,pickedDateTime.get(Calendar.YEAR))
            transformedEnd.set(Calendar.MONTH,pickedDateTime.get(Calendar.MONTH))
            transformedEnd.set(Calendar.DATE, pickedDateTime.get(Calendar.DATE))

            if (viewModel.mBasket.value?.location != null) {
                // Takes the first three letters of the English long weekday name, for example
                // "Monday" to "Mon", to look up hours.
                val dayOfWeek = pickedDateTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).take(3)
                val basketLocation = viewModel.mBasket.value?.location!!
                // The hours lookup passes a null delivery mode, unlike getClosedDaysInRange, which
                // passes the basket's mode.
                val basketTimes = basketLocation.getHoursRangeForDay(dayOfWeek, null)


                if (basketTimes != null) {
                    val formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd HH:mm")

                    // Example: hours of 10:30 to 22:00 give a window from 10:45 to 21:45.
                    val rangeStart = formatter.parseDateTime(basketTimes.start).plusMinutes(15)
                    val rangeEnd = formatter.parseDateTime(basketTimes.end).minusMinutes(15)

                    transformedStart = rangeStart.toCalendar(Locale.ENGLISH)
                    transformedEnd = rangeEnd.toCalendar(Locale.ENGLISH)
                } else {
                    transformedStart.set(Calendar.HOUR_OF_DAY, 11)
                    transformedStart.set(Calendar.MINUTE, 0)

                    transformedEnd.set(Calendar.HOUR_OF_DAY, 21)
                    transformedEnd.set(Calendar.MINUTE, 45)
                }
            } else {
                transformedStart.set(Calendar.HOUR_OF_DAY, 11)
                transformedStart.set(Calendar.MINUTE, 0)

                transformedEnd.set(Calendar.HOUR_OF_DAY, 21)
                transformedEnd.set(Calendar.MINUTE, 45)
            }

            val hour = calReadyTime.get(Calendar.HOUR_OF_DAY)
            val minute = calReadyTime.get(Calendar.MINUTE)

            // The comparisons use full calendars, date included. With a ready time of 12:20 today,
            // picking today gives a minimum of 12:20. Picking tomorrow puts the window start after
            // the ready time, so the minimum is 10:45.
            if(transformedStart.compareTo(calReadyTime) < 0){
                tpd.setMinTime(hour,minute,0)
                returnTime = calReadyTime
            } else{
                tpd.setMinTime(transformedStart.get(Calendar.HOUR_OF_DAY),transformedStart.get(Calendar.MINUTE),0)
                returnTime = transformedStart
            }

            // The maximum is set only when the window end is after the chosen minimum. Otherwise
            // the picker keeps its own default maximum.
            if(transformedEnd.compareTo(returnTime) > 0) {
                tpd.setMaxTime(transformedEnd.get(Calendar.HOUR_OF_DAY),transformedEnd.get(Calendar.MINUTE),0)
            }
        }

        return returnTime
    }

    /**
     * allowWait is called before anything else. tipJobCompleted is true while the debounced tip
     * job is still active, and in that case submission waits for the job. Otherwise it submits at
     * once. setLoader is called with false in both cases.
     */
    fun handleSubmitOrder(view: View) {
        // put loader
        viewModel.allowWait()

        val tipJobCompleted = updateTipJob?.isActive == true

        (activity as? TabActivity)?.setLoader(view,false)

        if(tipJobCompleted) {
            waitForTipCompletion {
                submitOrder(view)
            }
        } else {
            submitOrder(view)
        }
    }

    /**
     * A false result from waitOnBasketUpdates stops submission and calls setLoader with true. A
     * true result hands validation to CheckoutSubmitOrderValidationCallback through
     * allowWaitWithCallback.
     */
    fun submitOrder(view: View) {
        viewModel.waitOnBasketUpdates { doSubmitOrder ->
            if (doSubmitOrder) {
                viewModel.allowWaitWithCallback(CheckoutSubmitOrderValidationCallback(this, view))
            } else {
                (activity as? TabActivity)?.setLoader(view,true)
            }
        }
    }

    /**
     * Reached only when updateTipJob is active, so the !! has a job to join. The join returns once
     * the job completes or is cancelled, then a further 1500 ms pass. onComplete runs on a
     * Dispatchers.Default thread, not on the main thread.
     */
    fun waitForTipCompletion(onComplete: (result: Boolean) -> (Unit)) {
        lifecycleScope.launch(Dispatchers.Default) {
            updateTipJob!!.join()
            delay(1500)

            onComplete(true)
        }
    }


}
