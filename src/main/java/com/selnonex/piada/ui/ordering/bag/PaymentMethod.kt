/*
 * Lets the user pick how to pay for the bag and how much to apply, then applies the payment
 * through a BagViewModel that is shared with the host activity. Fixed rows from the layout, plus
 * rows built for saved accounts and user gift cards, are each wrapped in a PaymentMethodReference
 * and kept in modeRows under a string id. Clicking a row sets the view model's selected mode. The
 * observer of that mode checks the radio image, shows the matching entry form and prefills the
 * amount field. The checkout button validates the selection and amount and calls the view-model
 * method for that kind of payment. When the paymentApplied event arrives, the forms are cleared
 * and the balances are refreshed.
 */
package com.selnonex.piada.ui.ordering.bag

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.google.android.material.snackbar.Snackbar
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.Basket
import com.selnonex.piada.data.models.BillingAccount
import com.selnonex.piada.data.models.BillingScheme
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.helpers.roundCurrencyToString
import com.selnonex.piada.ui.ordering.menu.item.BagViewModel

import java.util.Calendar
import java.util.Locale

import kotlin.math.min

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PaymentMethod : Fragment() {

    /**
     * Set to true only by the amount watcher while fieldSet is true, which means after a value the
     * code itself wrote; the focus listener reads it to decide whether to keep or clear the field.
     */
    var amountDirty = false
    /**
     * Set to false around code-driven setText calls on the amount field, so those writes do not
     * count as user edits; it is set back to true right after each of them.
     */
    var fieldSet = false
    /**
     * Ensures the dialog for schemes that failed to load appears at most once per fragment
     * instance, however often a null list is emitted.
     */
    var showedSchemesError = false

    private lateinit var viewModel: BagViewModel
    /**
     * Keys are "newCreditCard", "newGiftCard", "refuel" and "payinstore" for the fixed rows, the
     * account id for saved accounts, and "ugc_" plus the card number for user gift cards. The map
     * prevents duplicate rows and is used to resolve a selection or a deletion back to its row.
     */
    var modeRows = HashMap<String, PaymentMethodReference>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the selection, basket and payment state are shared with other
        // fragments of the same activity; the fragment throws if it is not attached.
        viewModel = activity?.let { ViewModelProviders.of(it).get(BagViewModel::class.java) }
            ?: throw Exception("Invalid Activity")
        // Runs before any observer is registered, so the screen starts from freshly reset payment
        // data each time the fragment is created.
        viewModel.resetPaymentData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.fragment_ordering_payment_method, container, false)
        // The same configuration is applied again in onResume, so the bar is restored when the
        // user returns to this screen.
        val tab = activity as TabActivity?
        tab?.topBarConfig(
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

        // Starts the amount section collapsed; setSelectedMode opens it once a row is chosen.
        toggleAmountCollapse(v, false);
        val etAmount = v.findViewById<EditText>(R.id.edit_amount)
        // On focus, an amount the user has not touched is cleared so that typing replaces it. That
        // clear fires the watcher with fieldSet true, so amountDirty becomes true. An edited
        // amount is kept, and after a 50 ms delay on the main scope the cursor is moved to its
        // end.
        etAmount.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (amountDirty) {
                    etAmount.text?.let {
                        MainScope().launch {
                            delay(50)
                            etAmount.setSelection(it.length)
                        }
                    }
                } else {
                    etAmount.setText("")
                }
            }
        }

        etAmount.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (fieldSet){
                    amountDirty = true
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Prefills the remaining balance with two decimals in Locale.US, for example 12.5 becomes
        // "12.50". fieldSet is still false here, so this write does not mark the field dirty.
        val amt = viewModel.getRemainingBalance()
        etAmount.setText(String.format(Locale.US, "%.2f", amt))

        fieldSet = true
        amountDirty = false


        v.findViewById<Button>(R.id.checkout_btn).setOnClickListener {
            applyPayment(v)
        }

        // Each basket emission rewrites the totals and the amount field, which overwrites any
        // amount the user typed.
        viewModel.mBasket.observe(viewLifecycleOwner, {
            if (it != null){
                buildBasketPricing(v, it);
            }
        })

        // Every emission first unchecks all rows. A null selection leaves everything unchecked and
        // does not touch the amount field's enabled state.
        viewModel.mSelectedPaymentMethod.observe(viewLifecycleOwner, {
            resetSelectedMode()
            if (it != null){
                setSelectedMode(v, it)
                this.toggleForms(v, it)

                // Refuel is refused when the basket already has billing accounts applied. Clearing
                // the mode here re-runs this observer with null. Otherwise the amount is locked to
                // the whole basket total; fieldSet is false during that write so it is not counted
                // as a user edit.
                if (it == "refuel" && viewModel.mBasket != null){
                    if (viewModel.mBasketBillingAccounts.value != null &&  viewModel.mBasketBillingAccounts.value!!.count() > 0){
                        popPaymentMessage(v, "Refuel cannot be selected when another payment method has been applied.", true);
                        viewModel.setPaymentMode(null);
                        return@observe
                    } else {
                        fieldSet = false;
                        amountDirty = false;
                        viewModel.mBasket.value!!.let { basket ->
                            etAmount.setText(String.format(Locale.US, "%.2f", basket.total.toDouble()))
                            etAmount.isEnabled = false
                            fieldSet = true
                        }
                    }
                } else {
                    etAmount.isEnabled = true
                }

            }

        })


        // Adds one row per saved account that is not already in modeRows, then requests gift
        // cards, so gift card rows are appended after the saved-account rows.
        viewModel.mSavedBillingAccounts.observe(viewLifecycleOwner, {
            if (it != null){
                for (entry in it) {
                    addUserAccount(v, inflater, entry)
                }
            }

            viewModel.getUserGiftCards()

        });

        // A default account becomes the selected mode as soon as it is known.
        viewModel.mDefaultBillingAccount.observe(viewLifecycleOwner, { ba ->
            if (ba != null){
                viewModel.setPaymentMode(ba.accountid);
            }
        })




        // A signed-in user starts the loading chain: billing accounts, then gift cards. For a
        // guest the refuel row is hidden. Because these LiveData observers deliver only once the
        // view lifecycle is started, the static rows registered below are already in modeRows when
        // this runs.
        viewModel.mUser.observe(viewLifecycleOwner, {
            if (it != null){
                viewModel.getBillingAccounts()
            } else {
                toggleRefuelRow(false);
            }
        });

        // Whichever runs last, this scheme list or toggleRefuelRow, decides whether the refuel row
        // is visible.
        viewModel.mBasketBillingSchemes.observe(viewLifecycleOwner, {
            setBillingSchemes(v, it)
        });

        viewModel.mGiftCards.observe(viewLifecycleOwner, {
            setGiftCardList(v, inflater, it);
        })

        // Each error event is shown once; the title comes from mErrorTitle when it has a value,
        // otherwise it is "Error".
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.run {
                val title = if (viewModel.mErrorTitle?.value != null) viewModel.mErrorTitle?.value as String else "Error"
                val tab = activity as TabActivity?
                tab?.popErrorDialog(
                    v,
                    title,
                    this
                )


            }
        });

        viewModel.paymentApplied.observe(viewLifecycleOwner, {
            it.getContentIfNotHandled()?.run {
                afterApplied(v);
            }
        })

        // Registers the static rows first, then loads the user and the schemes.
        // setPaymentMode(null) clears any selection left in the shared view model.
        initializeStaticMethods(v);
        viewModel.getUser();
        viewModel.setPaymentMode(null);
        viewModel.getBillingSchemesForBasket();

        // Auto-formats the expiry as MM/YY. Only insertions are handled (before == 0), so
        // backspacing over the slash is not undone.
        val etExpireDate = v.findViewById<EditText>(R.id.cc_expiration)
        etExpireDate.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var text = s.toString()
                var gotDouble = 0.0
                try {
                    gotDouble = text.toDouble()
                } catch (ex: NumberFormatException) {
                }

                // Insert the "/" separator once the month is typed
                if (text.length == 2 && before == 0){
                    if (text.contains("/")){
                        text = "0$text"
                        etExpireDate.setText(text)
                        etExpireDate.setSelection(text.length)
                    } else {
                        text += "/";
                        etExpireDate.setText(text)
                        etExpireDate.setSelection(text.length)
                    }
                } else if (text.length == 5 && before == 0){

                    try {
                        val cYear = Calendar.getInstance().get(Calendar.YEAR) % 100
                        val yearValue = text.substring(3).toInt()



                    } catch (t: Throwable) {

                    }
                } else {
                    val length = text.length
                }
            }

        })

        initializeErrorListeners(v);

        return v
    }

    /**
     * Each validation error LiveData drives its own label under the form: a non-null message shows
     * the label, and null hides it.
     */
    fun initializeErrorListeners(view: View){
        viewModel.mCCNameError.observe(viewLifecycleOwner, {
            setCCNameError(view, it)
        })

        viewModel.mCCNumError.observe(viewLifecycleOwner, {
            setCCNumberError(view, it)
        })

        viewModel.mCCExpirationError.observe(viewLifecycleOwner, {
            setCCExpirationError(view, it)
        })

        viewModel.mCCCVVError.observe(viewLifecycleOwner, {
            setCCCVVError(view, it)
        })

        viewModel.mCCZipError.observe(viewLifecycleOwner, {
            setCCZipError(view, it)
        })

        viewModel.mGCNumError.observe(viewLifecycleOwner, {
            setGCNumberError(view, it)
        })

        viewModel.mGCPinError.observe(viewLifecycleOwner, {
            setGCPinError(view, it)
        })
    }

    override fun onResume() {
        val tab = activity as TabActivity?
        tab?.topBarConfig(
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

        super.onResume()
    }

    /**
     * Hides all four fixed rows, then reveals each one that has a matching scheme. An empty list
     * leaves all four hidden without an error. A null list keeps them hidden and pops the error
     * dialog, at most once.
     */
    fun setBillingSchemes(view: View, schemes: List<BillingScheme>?){
        val newCredit = view.findViewById<TableRow>(R.id.newCreditCard);
        val newGift = view.findViewById<TableRow>(R.id.newGiftCard);
        val refuel = view.findViewById<TableRow>(R.id.refuel);
        val payinstore = view.findViewById<TableRow>(R.id.payInStore);

        newCredit.visibility = View.GONE;
        newGift.visibility = View.GONE;
        refuel.visibility = View.GONE;
        payinstore.visibility = View.GONE;

        schemes?.let {
            it.forEach { scheme ->
                if (scheme.isCreditCard()){
                    newCredit.visibility = View.VISIBLE
                } else if (scheme.isRefuel()){
                    refuel.visibility = View.VISIBLE;
                } else if (scheme.isGiftCard()){
                    newGift.visibility = View.VISIBLE;
                } else if (scheme.isPayInStore()){
                    payinstore.visibility = View.VISIBLE;
                }
            }
        } ?: run {
            if (!showedSchemesError){
                val tab = activity as TabActivity?
                tab?.popErrorDialog(
                    view,
                    "Error",
                    "An error has prevented billing schemes from loading for this location. Please close the app and try again. If the problem persists, please contact support@restaurant.example"
                )
                showedSchemesError = true;
            }

        }

    }

    /**
     * Rows are keyed "ugc_<card number>", so a repeated emission does not duplicate them. The
     * label masks all but the last four digits, for example a card ending in 4821 shows "•••• ••••
     * •••• 4821".
     */
    fun setGiftCardList(view: View, inflater: LayoutInflater, cards: List<GiftCard>?){

        cards?.let {
            if (it.count() > 0){
                for (g in it){
                    val giftId = "ugc_${g.card_number}"
                    if (modeRows[giftId] == null){
                        inflatePaymentRow(view, inflater, "•••• •••• •••• ${g.card_number!!.takeLast(4)}", giftId, null, g)
                    }
                }
            }
        }
    }

    /**
     * Wraps the layout's fixed rows under the literal ids that applyPayment, toggleForms, the
     * selection observer and toggleRefuelRow compare against.
     */
    fun initializeStaticMethods(view: View) {
        val credit = view.findViewById<TableRow>(R.id.newCreditCard)
        val gift = view.findViewById<TableRow>(R.id.newGiftCard)
        val refuel = view.findViewById<TableRow>(R.id.refuel)
        val instore = view.findViewById<TableRow>(R.id.payInStore)

        createModeObject(view, "New Credit Card", "newCreditCard", credit, null);

        createModeObject(view, "New Gift Card", "newGiftCard", gift, null);

        createModeObject(view, "Refuel", "refuel", refuel, null);

        createModeObject(view, "Pay in Store", "payinstore", instore, null);

    }

    /**
     * A click selects the mode and prefills the smaller of the row's amount and the remaining
     * balance. For example, a balance of 5.00 against 12.30 still owed gives "5.00"; a row without
     * an amount gets the full remaining balance. The safe call on the remove button skips rows
     * whose layout has none.
     */
    fun addPaymentListener(mode: PaymentMethodReference, view: View){

        mode.row.setSingleClickListener {
            viewModel.setPaymentMode(mode.id);

            val amtText = view.findViewById<EditText>(R.id.edit_amount)
            val amtVal = mode.amount()
            amtVal?.let {
                amtText.setText(String.format(Locale.US, "%.2f", min(it, viewModel.getRemainingBalance())))
            } ?: run {
                amtText.setText(String.format(Locale.US, "%.2f", viewModel.getRemainingBalance()));
            }

        }

        mode.row.findViewById<ImageView>(R.id.remove_account_btn)?.setSingleClickListener { v ->
            promptDeleteMethod(v, mode)
        }
    }

    /**
     * Saved accounts are keyed by account id, and an id already in modeRows is skipped.
     */
    fun addUserAccount(view: View, inflater: LayoutInflater, billingAccount: BillingAccount?){
        billingAccount?.let ba@{ a ->
            if (modeRows[a.accountid] == null) {
                inflatePaymentRow(view, inflater, "•••• •••• •••• ${a.cardsuffix}", a.accountid, a, null)
            }
        }
    }

    /**
     * Rewrites the total and balance labels and refills the amount field. With a selected row the
     * field gets the smaller of that row's amount and the remaining balance, for example 7.25
     * against 20.00 gives "7.25"; otherwise it gets the remaining balance. fieldSet is cleared
     * during the write and amountDirty is reset.
     */
    fun buildBasketPricing(view: View, basket: Basket){


        val totalText = view.findViewById<TextView>(R.id.total_text);
        val balanceText = view.findViewById<TextView>(R.id.balance_text);
        val amountText = view.findViewById<EditText>(R.id.edit_amount)

        val orderRemaining = viewModel.getRemainingBalance();

        val selectedRow = if (viewModel.mSelectedPaymentMethod?.value != null) modeRows[viewModel.mSelectedPaymentMethod.value!!] else null;
        val selectedRemaining = selectedRow?.let {
            it.amount();
        }
        totalText?.let {
            totalText.text = "Total Due - $${roundCurrencyToString(basket.total.toDouble())}"
        }

        balanceText?.let {
            balanceText.text = "Balance Due - $${roundCurrencyToString(orderRemaining)}"
        }

        fieldSet = false;
        amountDirty = false;

        if (selectedRemaining != null){
            amountText.setText(String.format(Locale.US, "%.2f", min(selectedRemaining, orderRemaining)))
        } else {
            amountText.setText(String.format(Locale.US, "%.2f", orderRemaining)) ;
        }
        fieldSet = true;

    }

    /**
     * Inflates a row without attaching it, adds it to the end of the accounts table, and registers
     * it under id. The icon defaults to the gift card image. Saved credit cards choose an icon by
     * their cardtype string and show the expiry, gift cards show their balance, and any other
     * account gets the generic credit card icon.
     */
    fun inflatePaymentRow(view: View,inflater: LayoutInflater, name: String, id: String, billingAccount: BillingAccount?, giftCard: GiftCard?){
        val table = view.findViewById<ViewGroup>(R.id.user_accounts_table);

        val newRow = inflater.inflate(R.layout.partial_payment_row, table, false)
        val logo = newRow.findViewById<ImageView>(R.id.row_image)
        val rowName = newRow.findViewById<TextView>(R.id.row_text)
        val rowSubText = newRow.findViewById<TextView>(R.id.row_subtext)

        rowName.text = name

        var logoResource: Int = R.drawable.ic_icon_gift_card;

        if (giftCard != null){
            rowSubText.text = "Balance: $${roundCurrencyToString(giftCard.balance)}";
        } else  {
             if (billingAccount?.isCreditCard() == true){
                logoResource = when (billingAccount.cardtype){
                    "Visa" -> R.drawable.ic_icon_visa;
                    "Mastercard" -> R.drawable.ic_icon_mastercard;
                    "Amex" -> R.drawable.ic_icon_amex;
                    "Discover" -> R.drawable.ic_icon_discover;
                    else -> R.drawable.ic_icon_credit_card
                }

                rowSubText.text = "Expires: ${billingAccount.expiration}"
            } else if (billingAccount?.isGiftCard() == true){
                rowSubText.text = "Balance: $${roundCurrencyToString(billingAccount.balance())}"
            } else {
                 logoResource = R.drawable.ic_icon_credit_card;
             }
        }

        logo.setImageDrawable(view.context.getDrawable(logoResource))

        table.addView(newRow)

        if (billingAccount != null){
            createModeObject(view, name, id, newRow, billingAccount);
        } else if (giftCard != null){
            createModeObject(view, name, id, newRow, null, giftCard);
        } else {
            createModeObject(view, name, id, newRow, null )
        }
    }

    /**
     * Saved accounts are deleted by account id, and user gift cards by the id with "ugc_" removed.
     * On success the row is removed from the table and from modeRows, but only if it is still
     * mapped; the failure callbacks do nothing.
     */
    fun deleteSavedAccount(dialog: DialogInterface, mode: PaymentMethodReference){
        if (mode.billingAccount != null){
            viewModel.deleteBillingAccount(
                mode.id,
                {
                    if (modeRows[mode.id] != null){
                        (mode.row.parent as ViewGroup).removeView(mode.row)
                        modeRows.remove(mode.id)
                    }
                },
                {
                }
            );
        } else if (mode.id.contains("ugc")){
            val id = mode.id.replace("ugc_", "")
            viewModel.deleteGiftCard(
                id,
                {
                    if (modeRows[mode.id] != null){
                        (mode.row.parent as ViewGroup).removeView(mode.row)
                        modeRows.remove(mode.id)
                    }
                },
                {
                }
            )
        }


    }

    /**
     * The dialog cannot be dismissed by tapping outside it. The button and title styles are
     * applied after show(), because an AlertDialog's buttons and title view are only available
     * once it has been shown.
     */
    fun promptDeleteMethod(view: View, mode: PaymentMethodReference){


        val builder = AlertDialog.Builder(view.context);
        builder.setMessage("Are you sure you want to remove this card from your account?")
            .setCancelable(false)
            .setPositiveButton("Remove") { dialog, id ->
                deleteSavedAccount(dialog, mode)
            }
            .setNegativeButton("Cancel") { dialog, id ->
                cancelDeleteBillingAccount(dialog)
            };

        val alert = builder.create()
        alert.setTitle("Remove card from account?");
        alert.show()



        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.run {
            setTextAppearance(view.context, R.style.pDialogBtnText)
        }

        alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.run {
            setTextAppearance(view.context, R.style.pDialogBtnText)
        }

        alert.findViewById<TextView>(R.id.alertTitle)?.run {
            setTextAppearance(view.context, R.style.pHeadlineExtraBold)
        }

    }

    fun cancelDeleteBillingAccount(dialog: DialogInterface){
        dialog.cancel();
    }

    /**
     * Registering an id that is already present replaces its entry in modeRows, and the row also
     * receives a new listener.
     */
    fun createModeObject(
        view: View,
        rname: String,
        rid: String,
        rrow: View,
        billingAccount: BillingAccount?,
        giftCard: GiftCard? = null,
    ) {
        val ro = PaymentMethodReference(
            rid,
            rname,
            rrow,
            billingAccount,
            giftCard
        );

        modeRows[rid] = ro;

        addPaymentListener(modeRows[rid]!!, view);
    }

    /**
     * Relies on the last child of every row being the radio ImageView; an id with no row changes
     * nothing.
     */
    fun setSelectedMode(view: View, id: String){
        val row = modeRows[id]
        row?.let { rw ->
            val img = (rw.row as ViewGroup).children.last() as ImageView
            img.setImageResource(R.drawable.ic_radio_checked)
            this.toggleAmountCollapse(view, true);
        }
    }

    /**
     * Animates the section's height from its current measured height to 44 dp or 0 over 300 ms.
     * For example, at a density of 2.75 the open height is 121 px. Before the first layout the
     * measured height is 0, so the initial closing call animates from 0 to 0.
     */
    fun toggleAmountCollapse(view: View, open: Boolean){

        val amountLayout = view.findViewById<LinearLayout>(R.id.payment_amount_layout)
        val dpval = view.context.resources.displayMetrics.density;
        val desiredHeight = (44 * dpval).toInt();

        ValueAnimator.ofInt(amountLayout.measuredHeight, if (open) desiredHeight else 0)
            .setDuration(300).let {
                it.addUpdateListener { valueAnimator ->
                    val value = valueAnimator.animatedValue as Int
                    val layoutParams = amountLayout.layoutParams
                    layoutParams.height = value
                    amountLayout.requestLayout() //Update View
                }
                AnimatorSet().apply {
                    interpolator = AccelerateDecelerateInterpolator()
                    play(it)
                    start()
                }

            }
    }

    /**
     * Does nothing until the refuel row is registered in modeRows.
     */
    fun toggleRefuelRow(bool: Boolean){
        val rf: View? = modeRows["refuel"]?.row
        if (rf != null){
            if (bool) rf.visibility = View.VISIBLE else rf.visibility = View.GONE
        }
    }

    /**
     * Uses the same last-child-is-radio layout rule as setSelectedMode, applied to every
     * registered row.
     */
    fun resetSelectedMode(){
        for ((key, value) in modeRows) {
            val img = (value.row as ViewGroup).children.last() as ImageView
            img?.setImageResource(R.drawable.ic_radio_unchecked)
        }
    }

    /**
     * The new credit card form hides both save switches for guests. "Save as default" is shown
     * only when mBasketBillingAccounts is non-empty. Any selection other than the two "new" ids
     * hides both forms.
     */
    fun toggleForms(view: View,  selected: String){
        val creditForm = view.findViewById<TableRow>(R.id.cc_wrapper)
        val giftForm = view.findViewById<TableRow>(R.id.giftcard_wrapper)


        val saveForFuture = view.findViewById<RelativeLayout>(R.id.save_for_future_row);
        val saveAsDefault = view.findViewById<RelativeLayout>(R.id.save_as_default_row);


        if (selected == "newCreditCard") {
            if (this.viewModel.mUser.value == null) {
                saveForFuture.visibility = View.GONE;
                saveAsDefault.visibility = View.GONE;
            } else {
                val savedAccounts = viewModel.mBasketBillingAccounts.value
                saveForFuture.visibility = View.VISIBLE
                if (savedAccounts != null && savedAccounts.count() > 0){
                    saveAsDefault.visibility = View.VISIBLE
                } else {
                    saveAsDefault.visibility = View.GONE
                }

            }

            creditForm.visibility = View.VISIBLE;
            giftForm.visibility = View.GONE
        } else if (selected == "newGiftCard") {
            giftForm.visibility = View.VISIBLE;
            creditForm.visibility = View.GONE;
        } else {
            giftForm.visibility = View.GONE;
            creditForm.visibility = View.GONE;
        }

    }

    /**
     * Both reset methods end by resetting the view model's payment data, so afterApplied, which
     * calls both, resets it twice.
     */
    fun resetCreditCardForm(view: View){
        view.findViewById<EditText>(R.id.cc_name).setText(null)
        view.findViewById<EditText>(R.id.cc_number).setText(null)
        view.findViewById<EditText>(R.id.cc_expiration).setText(null)
        view.findViewById<EditText>(R.id.cc_cvv).setText(null)
        view.findViewById<EditText>(R.id.cc_zip).setText(null);

        view.findViewById<SwitchCompat>(R.id.save_for_future).setChecked(false)
        view.findViewById<SwitchCompat>(R.id.save_as_default).setChecked(false)

        viewModel.resetPaymentData();
    }

    fun resetGiftCardForm(view: View){
        view.findViewById<EditText>(R.id.giftcard_number).setText(null)
        view.findViewById<EditText>(R.id.giftcard_pin).setText(null)

        viewModel.resetPaymentData();
    }

    /**
     * Checks run in this order: no selection, an amount that does not parse, an amount above the
     * remaining balance, then an amount at or below zero. For example, with 10.00 remaining,
     * "10.01" is rejected and "abc" gets the method-and-amount message.
     */
    fun applyPayment(view: View) {
        val selectedPayment = viewModel.mSelectedPaymentMethod.value
        val amount = view.findViewById<EditText>(R.id.edit_amount).text.toString().toDoubleOrNull();
        val orderRemaining = viewModel.getRemainingBalance()

        selectedPayment?.let {methodId ->
            amount?.let {parsedAmount ->
                if (parsedAmount > orderRemaining){
                    return popPaymentMessage(view, "Please select a payment less than or equal to the balance remaining.", true)
                } else if (parsedAmount <= 0){
                    return popPaymentMessage(view, "Please select a payment method and amount.", true);
                } else {
                    // A selected id missing from modeRows matches no branch and nothing is
                    // applied. Refuel and pay in store do not receive the parsed amount. A "ugc"
                    // id is split on "_" to recover the card number.
                    val selectedRef = modeRows[methodId];
                    when (selectedRef?.id){
                        "newCreditCard" -> applyAsNewCreditCard(view, parsedAmount);
                        "newGiftCard" -> applyAsNewGiftCard(view, parsedAmount);
                        "refuel" -> viewModel.applyRefuel()
                        "payinstore" -> {viewModel.applyPayinstore()}
                        else -> {
                            if (selectedRef?.billingAccount != null) {
                                viewModel.applyExistingBillingAccount(
                                    selectedRef.billingAccount!!,
                                    parsedAmount,
                                    true
                                );
                            } else if (selectedRef?.id?.take(3) == "ugc"){
                                val id = selectedRef.id.split("_")[1];
                                viewModel.applySavedUserGiftCard(id, parsedAmount)
                            }
                        }
                    }
                }
            } ?: run {
                popPaymentMessage(view, "Please select a payment method and amount.", true)
            }
        } ?: run {
            popPaymentMessage(view, "Please select a payment method.", true)
        }
    }

    /**
     * Each validate call publishes an error through the observers and a validity flag that
     * ccIsValid reads right afterwards. On failure, setAllErrorStates re-runs the same validations
     * from the fields.
     */
    fun applyAsNewCreditCard(view: View, amount: Double) {
        val cname = view.findViewById<EditText>(R.id.cc_name).text.toString()
        this.viewModel.validateCCName(cname);

        val cnum = view.findViewById<EditText>(R.id.cc_number).text.toString()
        this.viewModel.validateCCNumber(cnum);

        val cExp = view.findViewById<EditText>(R.id.cc_expiration).text.toString()
        this.viewModel.validateCCExp(cExp);

        val cvv = view.findViewById<EditText>(R.id.cc_cvv).text.toString()
        this.viewModel.validateCCCVV(cvv);

        val zip = view.findViewById<EditText>(R.id.cc_zip).text.toString()
        this.viewModel.validateCCZip(zip);

        val saveToProfile = view.findViewById<SwitchCompat>(R.id.save_for_future).isChecked
        val saveAsDefault = view.findViewById<SwitchCompat>(R.id.save_as_default).isChecked

        if (this.ccIsValid()) {
            this.viewModel.applyNewCreditCard(cname, cnum, cExp, cvv, zip, saveToProfile, saveAsDefault, amount)
        } else {
            this.setAllErrorStates(view);
        }
    }

    /**
     * Follows the same validate-then-check sequence as the credit card path, using the gift card
     * number and PIN.
     */
    fun applyAsNewGiftCard(view: View, amount: Double) {
        val number = view.findViewById<EditText>(R.id.giftcard_number).text.toString()
        this.viewModel.validateGCNumber(number)

        val pin = view.findViewById<EditText>(R.id.giftcard_pin).text.toString()
        this.viewModel.validateGCPin(pin)

        if (isGcValid()){
            this.viewModel.applyNewGiftCard(number, pin, amount)
        } else {
            this.setAllGCErrorStates(view);
        }
    }

    /**
     * Runs once per paymentApplied event. A remaining balance of exactly 0.0 leaves the screen;
     * otherwise a green confirmation is shown.
     */
    fun afterApplied(view: View){
        val orderRemaining = viewModel.getRemainingBalance();
        // Formatted to two decimals, e.g. 7.5 becomes "7.50". String.format uses Locale.US so the
        // decimal separator is always a period.
        val ap= String.format(Locale.US, "%.2f", orderRemaining);
        val balanceText = view.findViewById<TextView>(R.id.balance_text);
        val amountText = view.findViewById<EditText>(R.id.edit_amount)

        this.resetCreditCardForm(view);
        this.resetGiftCardForm(view);

        amountDirty = false;

        if (orderRemaining == 0.0){
            // Nothing left to pay, leave this screen
            findNavController().popBackStack();
        } else {
            popPaymentMessage(view, "Payment selected.", false);
        }

        // The label shows the raw double, so 7.5 shows as "7.5" here while the amount field shows
        // "7.50".
        balanceText?.let {
            balanceText.text = "Balance Due - $${orderRemaining}"
        }

        amountText.setText(ap);

        // Uses the window token of the fragment's root view.
        hideKeyboard(view);
    }

    fun hideKeyboard(view: View) {
        val imm: InputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Long snackbar with white text, on red for errors and green otherwise.
     */
    fun popPaymentMessage(view: View, message: String, error: Boolean){

        val snack = Snackbar.make(view, message , Snackbar.LENGTH_LONG)

        if (error){
            snack.setBackgroundTint(ContextCompat.getColor(view.context, R.color.colorPrimaryRed))
        } else {
            snack.setBackgroundTint(ContextCompat.getColor(view.context, R.color.green))
        }
        snack.setTextColor(ContextCompat.getColor(view.context, R.color.white))

        snack.show();
    }

    /**
     * Both validity values must already be set; applyAsNewGiftCard sets them just before calling
     * this.
     */
    fun isGcValid(): Boolean {
        return viewModel.mGCNumValid?.value!! && viewModel.mGCPinValid?.value!!;
    }

    /**
     * This and the other error setters share one rule: the label takes the message and is visible
     * only when the message is non-null.
     */
    fun setGCNumberError(view: View, str: String?){
        val error = view.findViewById<TextView>(R.id.gc_number_error)
        error.text = str;
        str?.let {
            error.visibility = View.VISIBLE;
        } ?: run {
            error.visibility = View.GONE;
        }
    }

    fun setGCPinError(view: View, str: String?){
        val error = view.findViewById<TextView>(R.id.gc_pin_error)
        error.text = str;
        str?.let {
            error.visibility = View.VISIBLE;
        } ?: run {
            error.visibility = View.GONE;
        }
    }

    /**
     * Re-validates both gift card fields so that their errors are published again.
     */
    fun setAllGCErrorStates(view: View){
        val num = view.findViewById<EditText>(R.id.giftcard_number).text.toString()
        viewModel.validateGCNumber(num);

        val pin = view.findViewById<EditText>(R.id.giftcard_pin).text.toString()
        viewModel.validateGCPin(pin);
    }

    /**
     * All five credit card validity values must already be set; applyAsNewCreditCard runs every
     * validation just before calling this.
     */
    fun ccIsValid(): Boolean {
        return viewModel.mCCNameValid?.value!!
                && viewModel.mCCNumValid?.value!!
                && viewModel.mCCExpirationValid?.value!!
                && viewModel.mCCCVVValid?.value!!
                && viewModel.mCCZipValid?.value!!
    }

    fun setCCNameError(view: View, str: String?){
        val error = view.findViewById<TextView>(R.id.cc_name_error)
        error.text = str;
        str?.let {
            error.visibility = View.VISIBLE;
        } ?: run {
            error.visibility = View.GONE;
        }
    }

    fun setCCNumberError(view: View, str: String?){
        val error = view.findViewById<TextView>(R.id.cc_number_error)
        error.text = str;
        str?.let {
            error.visibility = View.VISIBLE;
        } ?: run {
            error.visibility = View.GONE;
        }
    }

    fun setCCExpirationError(view: View, str: String?){
        val error = view.findViewById<TextView>(R.id.cc_expiration_error)
        error.text = str;
        str?.let {
            error.visibility = View.VISIBLE;
        } ?: run {
            error.visibility = View.GONE;
        }
    }

    fun setCCCVVError(view: View, str: String?){
        val error = view.findViewById<TextView>(R.id.cc_cvv_error)
        error.text = str;
        str?.let {
            error.visibility = View.VISIBLE;
        } ?: run {
            error.visibility = View.GONE;
        }
    }

    fun setCCZipError(view: View, str: String?){

        val error = view.findViewById<TextView>(R.id.cc_zip_error)
        error.text = str;
        str?.let {
            error.visibility = View.VISIBLE;
        } ?: run {
            error.visibility = View.GONE;
        }
    }

    /**
     * Re-runs all five credit card validations from the current field text, so each field's error
     * label is refreshed.
     */
    fun setAllErrorStates(view: View){
        val cname = view.findViewById<EditText>(R.id.cc_name).text.toString()
        this.viewModel.validateCCName(cname);

        val cnum = view.findViewById<EditText>(R.id.cc_number).text.toString()
        this.viewModel.validateCCNumber(cnum);

        val expdate = view.findViewById<EditText>(R.id.cc_expiration).text.toString()
        this.viewModel.validateCCExp(expdate);

        val cvv = view.findViewById<EditText>(R.id.cc_cvv).text.toString()
        this.viewModel.validateCCCVV(cvv);

        val zip = view.findViewById<EditText>(R.id.cc_zip).text.toString()
        this.viewModel.validateCCZip(zip);

    }

}
