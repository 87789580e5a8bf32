/*
 * Runs a full-screen dialog for buying a gift card in three steps: amount, image and recipients;
 * auto reload; payment and confirmation. With mode "update" it instead manages an existing card's
 * auto reload and payment. State lives in an activity-scoped WalletViewModel. Watchers, click
 * handlers and validators push input into it, and the LiveData observers set up in onCreateView
 * push values back into buttons, summaries and error labels. Sections are measured once after the
 * first layout, then animated between zero and those heights. Their open flags change only when an
 * animation ends.
 */
package com.selnonex.piada.ui.wallet

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.text.bold
import androidx.core.view.children
import androidx.core.view.doOnLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.GiftCardImage
import com.selnonex.piada.data.models.GiftCardPurchaseAutoReload
import com.selnonex.piada.data.models.GiftCardPurchaseCreditCard
import com.selnonex.piada.data.models.GiftCardPurchasePerson
import com.selnonex.piada.data.models.SavedCreditCard
import com.selnonex.piada.extensions.getCurrentPosition
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.helpers.roundCurrencyToString
import kotlin.math.max

/**
 * Every view lookup goes through the root passed in or through dialogView. Methods taking a view
 * therefore need the root returned by onCreateView, not a child view.
 */
class PurchaseGiftCard : DialogFragment()
        {


    /**
     * Taken from the hosting activity's ViewModelProviders scope, so it outlives this dialog and
     * is shared with anything else in that activity that asks for WalletViewModel. onCreate calls
     * resetGiftCardData on it before any observer is attached.
     */
    internal lateinit var viewModel: WalletViewModel
    /**
     * Root returned by onCreateView. Observers and deferred callbacks pass it to the setters,
     * because they run after inflation.
     */
    private lateinit var dialogView:View

    /**
     * Kept so later mGiftCardImages emissions can rebind rows on the existing carousel instead of
     * building another one. It is null until the first emission builds the list.
     */
    private var cardImagesAdapter: WalletGiftCardImagesListAdapter? = null
    /**
     * Replaced on every mSelectedGiftCardImages emission, because buildSelectedGiftCardList always
     * creates a new adapter.
     */
    private var selectedCardImagesAdapter: WalletGiftCardImagesListAdapter? = null

    companion object {
        const val TAG = "PurchaseGiftCard"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_SUBTITLE = "KEY_SUBTITLE"

        /**
         * Stores only KEY_TITLE and KEY_SUBTITLE. onCreate reads "mode" and "position", so an
         * instance made here stays in purchase mode. Because its bundle is non-null,
         * giftCardPosition becomes 0, getInt's default for a missing key.
         */
        fun newInstance(title: String, subTitle: String): PurchaseGiftCard {
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_SUBTITLE, subTitle)
            val fragment = PurchaseGiftCard()
            fragment.arguments = args
            return fragment
        }

        /** The card image lists' item clicks (GiftCardListSelectHandler and the selected one): they do nothing. */
        internal fun buildGiftCardsListOnSelect(position: Int) {}
        internal fun buildSelectedGiftCardListOnSelect(position: Int) {}
    }

    /**
     * Throws when the fragment has no activity. A missing "mode" leaves giftCardMode at
     * "purchase". Any non-null arguments bundle sets giftCardPosition, to 0 when "position" is
     * absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = activity?.let { ViewModelProviders.of(it).get(WalletViewModel::class.java) }
            ?: throw Exception("Invalid Activity")
        viewModel.resetGiftCardData()

        val ourArguments = this.arguments
        if (ourArguments != null) {
            if (ourArguments.getString("mode") != null) {
                giftCardMode = ourArguments.getString("mode")!!
            }
        }

        // getInt never returns null, so after this block the position is null only when there were
        // no arguments at all.
        arguments?.let {
            val position = it.getInt("position")
            giftCardPosition = position
        }

    }

    /**
     * Whether the bonus section is open. It is set in toggleBonusOpen's onAnimationEnd, so it
     * trails the call that changes it by the 300 ms animation.
     */
    private var bonusRecipientOpen = false
    internal var giftCardPosition: Int? = null
    /**
     * Credit card form height in pixels, measured in initializeWindow plus 5 dp. toggleCCFormOpen
     * opens the form to at least this.
     */
    internal var ccFormWrapperHeight : Int = 0
    /**
     * adjustHeightAfterError adds 24 dp to this for each card field error shown. This file only
     * ever adds to it. toggleCCFormOpen opens to the larger of this and ccFormWrapperHeight.
     */
    internal var ccFormWrapperHeightWithErrors : Int = 0
    /**
     * Open and closed bonus section heights from initializeWindow, each plus 24 dp. The open
     * height is measured while the reward form is expanded. The closed height is measured after
     * that form is collapsed to zero.
     */
    private var bonusRecipientWrapperOpenHeight : Int = 0
    internal var bonusRecipientWrapperClosedHeight : Int = 0


    private var ccFormOpen = false
    private var gcRecipientOpen = false
    /**
     * Natural height of the recipient form, read before the form is collapsed.
     * toggleGcRecipientOpen animates between 0 and this value.
     */
    private var gcRecipientHeight = 0
    private var bonusRecipientFormOpen = false
    private var bonusRecipientFormOpenHeight = 0
    /**
     * The PIN reveal listener reads this to choose between dots and digits, then flips it.
     */
    private var pinHidden = true
    /**
     * Set from the "mode" argument when present. The code branches on "purchase" and "update"; any
     * other string matches neither branch.
     */
    internal var giftCardMode = "purchase"
    /**
     * Tag for the "New Credit Card" row. savedCreditCardPaymentSet checks that row when the chosen
     * payment is null, so the tag must differ from every saved card's id string.
     */
    private var NEW_CREDIT_CARD_ID = "-1"
    /**
     * Kept in ascending order. The reload target and trigger buttons each show a window of three
     * consecutive entries, chosen by preSetReloadTargetBtns and preSetReloadTriggerBtns.
     */
    private var reloadButtonChoices = arrayOf<Int>(5, 10, 20, 25, 50, 75, 100, 200)


    /**
     * Open flags for the two reload sections, set only when their animations end. Their toggles
     * compare against these to skip calls that would change nothing.
     */
    private var reloadTriggerOpen = false
    private var reloadTargetOpen = false
    /**
     * Natural heights of the reload sections plus 5 dp. These are the heights their toggles open
     * to.
     */
    private var reloadTriggerWrapperHeight = 0
    private var reloadTargetWrapperHeight = 0

            /**
             * Sends the custom gift card amount to the view model on every edit. Text that does
             * not parse, such as "1,5", leaves the previous value in place. An empty field sends
             * 0.0.
             */
            private var amountTextWatcher: TextWatcher = object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    val theAmount : String = s.toString()
                    if (theAmount.isNotEmpty() && theAmount.toDoubleOrNull() != null) {
                        viewModel.setGCAmount(theAmount.toDouble())
                    } else if (theAmount.isEmpty()){
                        viewModel.setGCAmount(0.00)
                    }
                }
            }
    /**
     * Same parsing rule for the reload target field. When toggleReloadTargetOpen closes the
     * section it clears this field, which sends 0.0 through here.
     */
    private var reloadTargetAmountTextWatcher: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            val theAmount : String = s.toString()
            if (theAmount.isNotEmpty() && theAmount.toDoubleOrNull() != null) {
                viewModel.setReloadTargetAmount(theAmount.toDouble())
            }  else if (theAmount.isEmpty()){
                viewModel.setReloadTargetAmount(0.00)
            }
        }
    }

    /**
     * Same parsing rule for the trigger field. Clearing it in toggleReloadTriggerOpen's closing
     * branch sends 0.0 as the trigger.
     */
    private var reloadTriggerAmountTextWatcher: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            val theAmount : String = s.toString()
            if (theAmount.isNotEmpty() && theAmount.toDoubleOrNull() != null) {
                viewModel.setReloadTriggerAmount(theAmount.toDouble())
            }  else if (theAmount.isEmpty()){
                viewModel.setReloadTriggerAmount(0.00)
            }
        }
    }


// onCreateView builds the dialog view, styles its
// window, and wires the view model's LiveData to the dialog's views and error labels.

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		// attachToRoot is false because the DialogFragment places the returned view in the dialog
		// itself.
		dialogView = inflater.inflate(R.layout.fragment_wallet_purchase_giftcard, container, false)
		setStyle(STYLE_NO_FRAME, R.style.RestaurantDialogTheme)
		// requestFeature only works before content is set on the window, which the fragment does
		// after onCreateView returns. The transparent background lets the layout draw its own
		// frame.
		dialog?.window?.let {
			it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
			it.requestFeature(Window.FEATURE_NO_TITLE)

		}
		// These requests run before any observer is attached. LiveData hands its latest value to
		// each new observer, so a result that arrives first still reaches the views.
		viewModel.getSavedCreditCards()
		viewModel.setHolidayCampaign()
		// Observer callbacks run only once the view lifecycle has started, after onCreateView
		// returns, so requireView() finds the view. Later emissions rebind every row of the
		// existing adapter without passing in the new list.
		viewModel.mGiftCardImages.observe(viewLifecycleOwner) { giftCards ->
			giftCards?.let {
				if (cardImagesAdapter != null)
					cardImagesAdapter!!.notifyItemRangeChanged(0, cardImagesAdapter!!.itemCount)
				else
					buildGiftCardsList(requireView(), it)
			}
		}
		viewModel.mSelectedGiftCardImages.observe(viewLifecycleOwner) { giftCards ->
			giftCards?.let {
				buildSelectedGiftCardList(requireView(), it)
			}
		}
		// Rows are added to the table each time this emits, after any rows already there.
		viewModel.mSavedCreditCards.observe(viewLifecycleOwner) { savedCards ->
			savedCards?.let {
				buildSavedCreditCardList(requireView(), inflater, it)
			}
		}
		// Only purchase mode fills the confirm screen's recipient lines.
		viewModel.mGiftCardPurchase.observe(viewLifecycleOwner) { gcPurchase ->
			if(giftCardMode == "purchase")
				setRecipientText(dialogView, gcPurchase!!.recipient, gcPurchase.bonus_recipient)
		}
		viewModel.mBonusReward.observe(viewLifecycleOwner) { bonusAmount ->
			setBonusViews(dialogView, bonusAmount)
		}

		// Hides the local spinner that the submit methods showed, then shows the error. The title
		// is mErrorTitle when it is set, otherwise "Error".
		viewModel.purchaseErrorResponse.observe(viewLifecycleOwner) { event ->
			event.getContentIfNotHandled()?.let { errorText ->
				toggleLocalLoader(true, dialogView)
				val errorTitle = if(viewModel.mErrorTitle.value != null)
					viewModel.mErrorTitle.value.toString()
				else "Error"
				(activity as TabActivity?)?.popErrorDialog(dialogView, errorTitle, errorText)
			}
		}

		// A completed purchase hides the spinner and dismisses the dialog, which then runs
		// onDismiss.
		viewModel.cardPurchased.observe(viewLifecycleOwner){ event ->
			event.getContentIfNotHandled()?.let {
				handlePurchaseComplete(dialogView)
			}
		}

		// These three observers chain together. A new gift card amount relabels the reload target
		// buttons, and a new target relabels the trigger buttons and reopens the trigger section.
		viewModel.mGCAmount.observe(viewLifecycleOwner) { gcAmount -> gcAmountSet(dialogView, gcAmount) }
		viewModel.mReloadTargetAmount.observe(viewLifecycleOwner) { gcAmount -> reloadTargetAmountSet(dialogView, gcAmount) }
		viewModel.mReloadTriggerAmount.observe(viewLifecycleOwner) { gcAmount -> reloadTriggerAmountSet(dialogView, gcAmount) }
		// A saved card checks its own row and collapses the new-card form. null checks the
		// new-card row and opens the form.
		viewModel.mSavedCreditCardPayment.observe(viewLifecycleOwner) { ccPayment ->
			savedCreditCardPaymentSet(dialogView, ccPayment)
		}
		// Enrollment opens or closes the reload sections. It also switches the confirm screen's
		// reload summary, disclaimer and save-card lock.
		viewModel.mReloadEnrolled.observe(viewLifecycleOwner) { enrollmentStatus ->
			toggleReloadEnrollment(dialogView, enrollmentStatus)
			setReloadConfirmationView(dialogView, enrollmentStatus)
		}
		viewModel.mUserMessage.observe(viewLifecycleOwner){ userMessage ->
			popUserMessageDialog(dialogView, viewModel.mUserMessageSeverity.value, userMessage)
		}
		// Labels outside the card form pass invisible=true. An absent error then keeps its line's
		// space, so the content below does not jump.
		viewModel.mGCAmountError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.gc_amount_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mSelectGiftCardImageError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.select_card_image_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mGCRecipientSelectionError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.gc_recipient_selection_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mGCRecipientNameError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.recipient_name_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mGCRecipientEmailError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.recipient_email_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mBonusRecipientSelectionError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.reward_recipient_selection_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mBonusRecipientNameError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.reward_recipient_name_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mBonusRecipientEmailError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.reward_recipient_email_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mReloadTargetAmountError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.reload_amount_error)
			setErrorLabel(errorView, error, true)
		}
		viewModel.mReloadTriggerAmountError.observe(viewLifecycleOwner) { error ->
			val errorView = dialogView.findViewById<TextView>(R.id.reload_trigger_amount_error)
			setErrorLabel(errorView, error, true)
		}
		// Looked up once and shared by the six card error observers, which grow it as errors
		// appear.
		val ccFormWrapper = dialogView.findViewById<View>(R.id.cc_form_wrapper)

		viewModel.mCCNameError.observe(viewLifecycleOwner) { error -> showCcNameError(dialogView, this, ccFormWrapper, error) }
		viewModel.mCCNumError.observe(viewLifecycleOwner) { error -> showCcNumError(dialogView, this, ccFormWrapper, error) }
		viewModel.mCCExpirationError.observe(viewLifecycleOwner) { error -> showCcExpirationError(dialogView, this, ccFormWrapper, error) }
		viewModel.mCCCVVError.observe(viewLifecycleOwner) { error -> showCcCvvError(dialogView, this, ccFormWrapper, error) }
		viewModel.mCCZipError.observe(viewLifecycleOwner) { error -> showCcZipError(dialogView, this, ccFormWrapper, error) }
		viewModel.mCCSaveError.observe(viewLifecycleOwner) { error -> showCcSaveError(dialogView, this, ccFormWrapper, error) }

		// Prefix the bonus points description with a red "NEW: " label
		val bonusPtsDescText = dialogView.findViewById<TextView>(R.id.text_bonus_points)
		// The span covers only "NEW: ", positions 0 to 5. It is INCLUSIVE_EXCLUSIVE, so the
		// sentence appended after it does not turn red.
		val sb = SpannableStringBuilder()
		val labelColorPrimaryRed = resources.getColor(R.color.colorPrimaryRed)
		val boldLabel = ForegroundColorSpan(labelColorPrimaryRed)
		val start = sb.length
		sb.append("NEW: ")
		sb.setSpan(
			boldLabel,
			start,
			sb.length,
			Spanned.SPAN_INCLUSIVE_EXCLUSIVE
		)
		sb.append("When your gift card auto reloads, you'll earn 5 points per $1 reloaded.")
		bonusPtsDescText.text = sb
		// displayAutoReloadBonusBlock reads mHolidayCampaign's current value once, after
		// setHolidayCampaign above, and does not observe it. initializeWindow then wires every
		// listener.
		displayAutoReloadBonusBlock(dialogView)
		initializeWindow(dialogView)
		return dialogView
	}



    // Error-label handlers for the credit card form fields: show the error text and,
    // when there is an error, grow the form wrapper to fit it.
    private fun showCcNameError(view: View, fragment: PurchaseGiftCard, ccFormWrapper: View, s: String?) {
        // setErrorLabel with invisible=false removes the label entirely (GONE) when there is no
        // error. The card form therefore only takes space for errors that exist. The wrapper grows
        // by 24 dp on each call with a non-null error.
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_name_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper, this)
            }
        }
    }

    private fun showCcNumError(view: View, fragment: PurchaseGiftCard, ccFormWrapper: View, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_number_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper, this)
            }
        }
    }

    private fun showCcExpirationError(view: View, fragment: PurchaseGiftCard, ccFormWrapper: View, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_expiration_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper, this)
            }
        }
    }

    private fun showCcCvvError(view: View, fragment: PurchaseGiftCard, ccFormWrapper: View, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_cvv_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper, this)
            }
        }
    }

    private fun showCcZipError(view: View, fragment: PurchaseGiftCard, ccFormWrapper: View, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_zip_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper, this)
            }
        }
    }

    /**
     * Same pattern for the save-card switch's error label.
     */
    private fun showCcSaveError(view: View, fragment: PurchaseGiftCard, ccFormWrapper: View, s: String?) {
        view.findViewById<TextView>(com.selnonex.piada.R.id.cc_save_error).apply {
            fragment.setErrorLabel(this, s, false)
            if (s != null) {
                fragment.adjustHeightAfterError(view, ccFormWrapper, this)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Re-applies the full-screen size on every resume, as onStart also does.
     */
    override fun onResume() {
        super.onResume()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }


    /**
     * Call after inflation and before the first layout. It starts the image load and defers
     * measuring to doOnLayout. It attaches all listeners synchronously, so they exist before that
     * deferred callback runs.
     */
    fun initializeWindow(view: View) {
        val recipientWrapper: LinearLayout = view.findViewById(R.id.gc_recipient_wrapper)
        val context = view.context!!
        // Converts dp padding to pixels. At density 2.0 the 24 dp padding adds 48 px and the 5 dp
        // padding adds 10 px.
        val density = context.resources.displayMetrics.density
        viewModel.setGiftCardImages()

        // Once laid out, remember each section's open height and collapse it
        view.doOnLayout {
            // measuredHeight is read before any collapse, so it is the full height. Setting height
            // to 0 then hides the section, and the stored value lets its toggle reopen it to full
            // size.
            gcRecipientHeight = recipientWrapper.measuredHeight
            val recipientParams = recipientWrapper.layoutParams
            recipientParams.height = 0
            recipientWrapper.layoutParams = recipientParams
            recipientWrapper.requestLayout()

            val bonusOuterWrapper: LinearLayout = view.findViewById(R.id.bonus_outer_wrapper)
            val rewardRecipientWrapper: LinearLayout = view.findViewById(R.id.reward_recipient_wrapper)
            // Both are measured while the reward form is still expanded. For example, an outer
            // wrapper of 600 px at density 2.0 stores 648 as the open height.
            bonusRecipientWrapperOpenHeight = (bonusOuterWrapper.measuredHeight + density * 24).toInt()
            bonusRecipientFormOpenHeight = (rewardRecipientWrapper.measuredHeight + density * 24).toInt()
            val rewardRecipientParams = rewardRecipientWrapper.layoutParams
            rewardRecipientParams.height = 0
            rewardRecipientWrapper.layoutParams = rewardRecipientParams
            rewardRecipientWrapper.requestLayout()

            val reloadTargetWrapper: LinearLayout = view.findViewById(R.id.reload_target_wrapper)
            reloadTargetWrapperHeight = (reloadTargetWrapper.measuredHeight + density * 5).toInt()
            val reloadTargetParams = reloadTargetWrapper.layoutParams
            reloadTargetParams.height = 0
            reloadTargetWrapper.layoutParams = reloadTargetParams
            reloadTargetWrapper.requestLayout()

            val reloadTriggerWrapper: LinearLayout = view.findViewById(R.id.reload_trigger_wrapper)
            reloadTriggerWrapperHeight = (reloadTriggerWrapper.measuredHeight + density * 5).toInt()
            val reloadTriggerParams = reloadTriggerWrapper.layoutParams
            reloadTriggerParams.height = 0
            reloadTriggerWrapper.layoutParams = reloadTriggerParams
            reloadTriggerWrapper.requestLayout()

            // The auto reload and confirm steps stayed visible only long enough for their sections
            // to be measured. Then they are hidden with GONE.
            val autoReloadStepWrapper: LinearLayout = view.findViewById(R.id.auto_reload_step_wrapper)
            autoReloadStepWrapper.visibility = View.GONE
            autoReloadStepWrapper.requestLayout()

            val ccFormWrapper: LinearLayout = view.findViewById(R.id.cc_form_wrapper)
            ccFormWrapperHeight = (ccFormWrapper.measuredHeight + 5 * density).toInt()
            val ccFormParams = ccFormWrapper.layoutParams
            ccFormParams.height = 0
            ccFormWrapper.layoutParams = ccFormParams
            ccFormWrapper.requestLayout()

            val confirmStepWrapper: LinearLayout = view.findViewById(R.id.confirm_step_wrapper)
            confirmStepWrapper.visibility = View.GONE
            confirmStepWrapper.requestLayout()

            // The collapses above requested a new layout, so this callback runs after the next
            // pass. It measures the bonus section with the reward form at zero height, giving the
            // closed height.
            view.doOnLayout {
                bonusRecipientWrapperClosedHeight =
                    (bonusOuterWrapper.measuredHeight + 24 * density).toInt()

                val bonusWrapperParams = bonusOuterWrapper.layoutParams
                bonusWrapperParams.height = 0
                bonusOuterWrapper.layoutParams = bonusWrapperParams
                bonusOuterWrapper.requestLayout()

                // Update mode loads the card at giftCardPosition into the view model and relabels
                // headings and buttons. It reveals the manage controls and starts on the auto
                // reload step, with the purchase step hidden.
                if (giftCardMode == "update") {
                    val purchaseStepWrapper: LinearLayout =
                        view.findViewById(R.id.purchase_step_wrapper)
                    val prevBtn: ImageView =
                        view.findViewById(R.id.prev_btn_to_purchase)
                    val newFlag: TextView =
                        view.findViewById(R.id.auto_reload_new_flag)
                    val reloadHeadline: TextView =
                        view.findViewById(R.id.auto_reload_headline)
                    val manageAutoReload: TextView =
                        view.findViewById(R.id.manage_auto_reload)
                    val confirmHeadline: TextView =
                        view.findViewById(R.id.confirm_headline)

                    val autoReloadSwitch: SwitchCompat =
                        view.findViewById(R.id.switch_auto_reload_opt_in)

                    val deleteCardWrapper: LinearLayout =
                        view.findViewById(R.id.manage_delete_card_wrapper)
                    val deleteCardDivider: FrameLayout =
                        view.findViewById(R.id.manage_delete_card_divider)
                    val pinNumber: TextView =
                        view.findViewById(R.id.manage_pin_card_number)
                    val pinWrapper: LinearLayout =
                        view.findViewById(R.id.manage_pin_wrapper)
                    val pinDivider: FrameLayout =
                        view.findViewById(R.id.manage_pin_divider)
                    val pin: TextView =
                        view.findViewById(R.id.manage_pin)
                    val orderButton: AppCompatButton =
                        view.findViewById(R.id.confirm_order_button)
                    val confirmButton: AppCompatButton =
                        view.findViewById(R.id.submit_order_button)
                    val confirmGcInfoWrapper: RelativeLayout =
                        view.findViewById(R.id.confirm_gc_recipient_wrapper)

                    viewModel.setGiftCardData(giftCardPosition)
                    newFlag.visibility = View.GONE
                    reloadHeadline.text = "Manage Gift Card"
                    confirmHeadline.text = "Manage Payment Method"
                    orderButton.text = "Select Payment"
                    // Number and PIN are read once, right after setGiftCardData, and are not
                    // observed. Later changes to mGCNumber or mGCPin are not shown.
                    pinNumber.text = viewModel.mGCNumber.value
                    pin.text = viewModel.mGCPin.value
                    manageAutoReload.visibility = View.VISIBLE
                    deleteCardWrapper.visibility = View.VISIBLE
                    deleteCardDivider.visibility = View.VISIBLE
                    pinWrapper.visibility = View.VISIBLE
                    pinDivider.visibility = View.VISIBLE
                    // setUIListeners ran before this deferred block, so a state change here goes
                    // through the switch listener. Turning on calls setReloadEnrollment(true).
                    autoReloadSwitch.isChecked = viewModel.mReloadEnrolled.value == true
                    prevBtn.visibility = View.GONE
                    confirmButton.text = "Save Settings"
                    confirmGcInfoWrapper.visibility = View.GONE
                    purchaseStepWrapper.visibility = View.GONE
                    autoReloadStepWrapper.visibility = View.VISIBLE
                }
            }

            (activity as TabActivity?)?.setLoader(view, true)
        }

        // Attached at once, before the deferred layout code above can run.
        setUIListeners(view)
    }

// The setUIListeners wiring
// attaches click, text and switch handlers to the views, plus the helper that opens a link.

  fun setUIListeners(view: View) {

    // Captured for handlers that need this fragment, such as the close and delete actions.
    val dlg = this
    val closeBtn = view.findViewById<ImageButton>(R.id.btn_close)
    val nextBtnToReload = view.findViewById<Button>(R.id.gift_card_purchase_button)
    val confirmOrderBtn = view.findViewById<Button>(R.id.confirm_order_button)
    val backBtnToReload = view.findViewById<ImageButton>(R.id.prev_btn_to_reload)
    val backBtnToPurchase = view.findViewById<ImageButton>(R.id.prev_btn_to_purchase)
    val submitOrderBtn = view.findViewById<Button>(R.id.submit_order_button)
    val deleteGCBtn = view.findViewById<AppCompatButton>(R.id.delete_gift_card_button)

    closeBtn.setSingleClickListener(DismissClickHandler(dlg))

    // Step one is validated inside toggleOrderStep. On failure the purchase step stays shown,
    // scrolled to the top, with the validators' errors set.
    nextBtnToReload.setSingleClickListener {
      toggleOrderStep(view, "auto_reload")
    }

    confirmOrderBtn.setSingleClickListener {
      toggleOrderStep(view, "confirm_order")
    }

    backBtnToReload.setSingleClickListener {
      toggleOrderStep(view, "auto_reload")
    }

    // Going back to step one runs no validation.
    backBtnToPurchase.setSingleClickListener {
      toggleOrderStep(view, "purchase")
    }

    deleteGCBtn.setSingleClickListener {
      // giftCardPosition!! throws if no position was set. onCreate sets one whenever the fragment
      // has arguments.
      promptForRemoveGiftCard(view, giftCardPosition!!, dlg)
    }

    // Step 1 -- Purchasing
    val amt25 = view.findViewById<Button>(R.id.amount_btn_25)
    val amt50 = view.findViewById<Button>(R.id.amount_btn_50)
    val amt100 = view.findViewById<Button>(R.id.amount_btn_100)
    val customAmountField = view.findViewById<EditText>(R.id.custom_amount_field)

    // Buttons are highlighted in gcAmountSet whenever mGCAmount changes.
    amt25.setSingleClickListener(AmountPreset25ClickHandler(customAmountField))
    amt50.setSingleClickListener(AmountPreset50ClickHandler(customAmountField))
    amt100.setSingleClickListener(AmountPreset100ClickHandler(customAmountField))
    customAmountField.addTextChangedListener(amountTextWatcher)

    // Step 2: Auto Reload Settings
    // Target Amount
    val reloadTargetAmtBtn1 = view.findViewById<Button>(R.id.reload_amount_btn_25)
    val reloadTargetAmtBtn2 = view.findViewById<Button>(R.id.reload_amount_btn_50)
    val reloadTargetAmtBtn3 = view.findViewById<Button>(R.id.reload_amount_btn_100)
    val customReloadTargetAmountField = view.findViewById<EditText>(R.id.custom_reload_target_amount_field)

    // preSetReloadTargetBtns rewrites these buttons' labels, so the amounts in their ids need not
    // match what is shown.
    reloadTargetAmtBtn1.setSingleClickListener(ReloadTargetPreset1ClickHandler(customReloadTargetAmountField, reloadTargetAmtBtn1))
    reloadTargetAmtBtn2.setSingleClickListener(ReloadTargetPreset2ClickHandler(customReloadTargetAmountField, reloadTargetAmtBtn2))
    reloadTargetAmtBtn3.setSingleClickListener(ReloadTargetPreset3ClickHandler(customReloadTargetAmountField, reloadTargetAmtBtn3))
    customReloadTargetAmountField.addTextChangedListener(reloadTargetAmountTextWatcher)

    // Reload Trigger Amount
    val reloadTriggerAmtBtn1 = view.findViewById<Button>(R.id.reload_trigger_amount_btn_25)
    val reloadTriggerAmtBtn2 = view.findViewById<Button>(R.id.reload_trigger_amount_btn_50)
    val reloadTriggerAmtBtn3 = view.findViewById<Button>(R.id.reload_trigger_amount_btn_100)
    val customReloadTriggerAmountField = view.findViewById<EditText>(R.id.custom_reload_trigger_amount_field)

    reloadTriggerAmtBtn1.setSingleClickListener(ReloadTriggerPreset1ClickHandler(customReloadTriggerAmountField, reloadTriggerAmtBtn1))
    reloadTriggerAmtBtn2.setSingleClickListener(ReloadTriggerPreset2ClickHandler(customReloadTriggerAmountField, reloadTriggerAmtBtn2))
    reloadTriggerAmtBtn3.setSingleClickListener(ReloadTriggerPreset3ClickHandler(customReloadTriggerAmountField, reloadTriggerAmtBtn3))
    customReloadTriggerAmountField.addTextChangedListener(reloadTriggerAmountTextWatcher)

    // Reload OptIn/OptOut Switch
    val autoReloadSwitch = view.findViewById<SwitchCompat>(R.id.switch_auto_reload_opt_in)
    val card = this

    // Turning the switch on, or off for a card that did not start enrolled, only records
    // enrollment. The cancel prompt's No button turns it back on, which re-enters here with
    // isChecked true.
    autoReloadSwitch.setOnCheckedChangeListener { _, isChecked ->
      if (!isChecked && card.viewModel.mGCReloadInitialStatus.value != null &&
        card.viewModel.mGCReloadInitialStatus.value!!) {
          // Only prompt for "cancel reload" should user originally have reload enabled and then turns it OFF
          promptForCancelAutoReload(view, autoReloadSwitch, dlg)
      } else {
          card.viewModel.setReloadEnrollment((isChecked))
      }
    }

    // Reload Learn More Link
    val reloadLearnMore = view.findViewById<TextView>(R.id.auto_reload_learn_more)
    reloadLearnMore.setSingleClickListener {
      linkOut("https://restaurant.example/gift-cards/auto-reload")
    }

    // Step 3: Manage Gift Card
    val managePin = view.findViewById<TextView>(R.id.manage_pin)
    val managePinDots = view.findViewById<TextView>(R.id.manage_pin_dots)
    val managePinReveal = view.findViewById<TextView>(R.id.manage_pin_reveal)

    // After each tap the label names the action the next tap will take.
    val listener = View.OnClickListener {
      if (pinHidden) {
        managePinDots.visibility = View.GONE
        managePin.visibility = View.VISIBLE
        managePinReveal.text = "Tap to hide PIN"
      } else {
        managePinDots.visibility = View.VISIBLE
        managePin.visibility = View.GONE
        managePinReveal.text = "Tap to reveal PIN"
      }

      pinHidden = !pinHidden
    }

    managePinReveal.setOnClickListener(listener)


    // Add card recipient info
    val gcRecipientMeBtn = view.findViewById<RadioButton>(R.id.gc_recipient_me_btn)
    val gcRecipientOtherBtn = view.findViewById<RadioButton>(R.id.gc_recipient_other_btn)

    // Choosing "me" also empties the recipient fields, so the earlier name and email are not read
    // by purchaseInfoIsValid or setPurchaseTextData.
    gcRecipientMeBtn.setSingleClickListener {
      viewModel.setGCRecipientOther(false)
      toggleGcRecipientOpen(view, false)

      val nameField = view.findViewById<EditText>(R.id.recipient_name)
      val emailField = view.findViewById<EditText>(R.id.recipient_email)
      val messageField = view.findViewById<EditText>(R.id.recipient_message)

      nameField.setText("")
      emailField.setText("")
      messageField.setText("")
    }

    gcRecipientOtherBtn.setSingleClickListener {
      viewModel.setGCRecipientOther(true)
      toggleGcRecipientOpen(view, true)
    }

    // Choose bonus recipient
    val bonusRecipientMeBtn = view.findViewById<RadioButton>(R.id.reward_recipient_me)
    val bonusRecipientOtherBtn = view.findViewById<RadioButton>(R.id.reward_recipient_other)

    // Closing the bonus recipient form also clears its name and email, inside
    // toggleBonusRecipientOpen, if the form was open.
    bonusRecipientMeBtn.setSingleClickListener {
      viewModel.setBonusRecipientOther(false)
      toggleBonusRecipientOpen(view, false)
    }

    bonusRecipientOtherBtn.setSingleClickListener {
      viewModel.setBonusRecipientOther(true)
      toggleBonusRecipientOpen(view, true)
    }

    // Credit card expiration field watcher
    val ccExpirationField = view.findViewById<EditText>(R.id.cc_expiration)
    ccExpirationField.addTextChangedListener(ExpirationTextWatcher(ccExpirationField))

    // Confirm Order screen
    val confMissingCreditCards = view.findViewById<TextView>(R.id.confirm_missing_credit_cards)
    confMissingCreditCards.setSingleClickListener {
      linkOut("https://restaurant.example/faq#saved_credit_cards")
    }
    val confTerms = view.findViewById<TextView>(R.id.confirm_gift_card_terms)
    confTerms.setSingleClickListener {
      linkOut("https://restaurant.example/privacy-policy")
    }

    submitOrderBtn.setSingleClickListener(SubmitClickHandler(view, this))
  }

  /**
   * Opens the URL in whichever app handles ACTION_VIEW. If no app can, startActivity throws
   * ActivityNotFoundException.
   */
  fun linkOut(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)
    startActivity(intent)
  }





    /**
     * window!! expects a started dialog to have a window. MATCH_PARENT on both axes fills the
     * screen, and onResume repeats this.
     */
    override fun onStart() {
        super.onStart()
        val dlg = dialog
        if (dlg != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dlg.window!!.setLayout(width, height)
        }
    }

    /**
     * Adds 24 dp to the wrapper's current pixel height and to the error total. At density 3.0 each
     * call adds 72 px. The wrapper needs a fixed pixel height, which initializeWindow and the
     * toggle animations give it.
     */
    fun adjustHeightAfterError(view: View, wrapperView: View, errorView: View) {
        val scale = view.context.resources.displayMetrics.density
        val dpAsPixels = (24 * scale).toInt()

        wrapperView.layoutParams.height = wrapperView.layoutParams.height + dpAsPixels
        this.ccFormWrapperHeightWithErrors += dpAsPixels
    }

    /**
     * Builds a gold "Reward" heading and a body with one gold phrase. Each span covers just that
     * phrase. The block shows only when marketingBonusApplies returns true.
     */
    fun displayAutoReloadBonusBlock(view: View) {
        val holidayBlock = view.findViewById<CardView>(R.id.get_rewarded_block)
        val holidayHeader = view.findViewById<TextView>(R.id.holiday_block_text_header)
        val holidayText = view.findViewById<TextView>(R.id.holiday_block_text_text)
        var stringAsSpan = SpannableStringBuilder()
        var color = resources.getColor(R.color.gold)
        var boldSpan = ForegroundColorSpan(color)
        var spanStartIndex = stringAsSpan.length
        stringAsSpan.append("Reward")
        stringAsSpan.setSpan(boldSpan, spanStartIndex, stringAsSpan.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        stringAsSpan.append(" Yourself")
        holidayHeader.text = stringAsSpan

        stringAsSpan = SpannableStringBuilder()
        stringAsSpan.append("This holiday season, we're giving ")
        color = resources.getColor(R.color.gold)
        boldSpan = ForegroundColorSpan(color)
        spanStartIndex = stringAsSpan.length
        stringAsSpan.append("$10 in Piada rewards for every $25 in gift cards")
        stringAsSpan.setSpan(boldSpan, spanStartIndex, stringAsSpan.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        stringAsSpan.append(" purchased or auto-reloaded through ${viewModel.mHolidayCampaign.value?.prettyEndDate()}")
        holidayText.text = stringAsSpan

        if (viewModel.marketingBonusApplies()) {
            holidayBlock.visibility = View.VISIBLE
        } else {
            holidayBlock.visibility = View.GONE
        }
    }

    /**
     * A horizontal carousel whose item click does nothing. GravitySnapHelper(Gravity.START) snaps
     * a card's start edge to the list's start. toggleOrderStep later reads the current position
     * from it as the chosen image.
     */
    fun buildGiftCardsList(view: View, giftCards: List<GiftCardImage>) {
        val cardImages = view.findViewById<RecyclerView>(R.id.recycler_gift_cards)
        cardImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        cardImages.adapter = WalletGiftCardImagesListAdapter(giftCards) { }
        cardImagesAdapter = cardImages.adapter as WalletGiftCardImagesListAdapter
        GravitySnapHelper(Gravity.START).attachToRecyclerView(cardImages)
    }

    /**
     * Builds a new horizontal, snapping list on every call.
     */
    fun buildSelectedGiftCardList(view: View, giftCards: List<GiftCardImage>) {
        val giftCard = view.findViewById<RecyclerView>(R.id.recycler_selected_gift_card)
        giftCard.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        giftCard.adapter = WalletGiftCardImagesListAdapter(giftCards) { }
        selectedCardImagesAdapter = giftCard.adapter as WalletGiftCardImagesListAdapter
        GravitySnapHelper(Gravity.START).attachToRecyclerView(giftCard)
    }

    /**
     * Adds one row per saved card, then the new-card row last.
     */
    fun buildSavedCreditCardList(view: View, inflater: LayoutInflater, savedCreditCards: List<SavedCreditCard>) {
        for (savedCC in savedCreditCards) {
            this.inflateSavedCCRow(view, inflater, savedCC)
        }
        this.inflateNewCCRow(view, inflater)
    }

    /**
     * Throws if creditCard is null. The row tag is the card id as a string, which is the key
     * checkRowRadio matches. The radio starts checked when this card is already the chosen
     * payment. A tap makes it the chosen one.
     */
    fun inflateSavedCCRow(view: View, inflater: LayoutInflater, creditCard: SavedCreditCard?) {
        val tableParent = view.findViewById<View>(R.id.confirm_saved_credit_cards_table) as ViewGroup
        val row = inflater.inflate(R.layout.partial_saved_credit_card_row, tableParent, false)
        val cardImage = row.findViewById<ImageView>(R.id.row_image)
        val cardNumber = row.findViewById<TextView>(R.id.row_card_num)
        val cardExpiration = row.findViewById<TextView>(R.id.row_card_exp)
        val selectedCard = row.findViewById<ImageView>(R.id.row_radio)
        row.tag = "${creditCard!!.id}"
        // Only the stored suffix is shown, after three masked groups.
        cardNumber.text = "•••• •••• •••• " + creditCard.card_suffix
        cardExpiration.text = creditCard.prettyExpiration()
        // Unknown or missing card types get the generic card icon.
        val image = when (creditCard.card_type) {
            "mastercard" -> R.drawable.ic_icon_mastercard
            "visa" -> R.drawable.ic_icon_visa
            "discover" -> R.drawable.ic_icon_discover
            "american_express" -> R.drawable.ic_icon_amex
            else -> R.drawable.ic_icon_credit_card
        }
        cardImage.setImageDrawable(view.context.getDrawable(image))

        if (viewModel.mSavedCreditCardPayment.value?.id == creditCard.id) {
            selectedCard.setImageResource(R.drawable.ic_radio_checked)
        }

        row.setSingleClickListener {
            viewModel.setSavedCreditCardPayment(creditCard)
        }
        tableParent.addView(row)
    }

    /**
     * Uses the same row layout, but tagged NEW_CREDIT_CARD_ID and with the expiration hidden. A
     * tap clears the saved payment, which opens the card form through savedCreditCardPaymentSet.
     */
    fun inflateNewCCRow(view: View, inflater: LayoutInflater) {
        val tableParent = view.findViewById<View>(R.id.confirm_saved_credit_cards_table) as ViewGroup
        val row = inflater.inflate(R.layout.partial_saved_credit_card_row, tableParent, false)
        val cardImage = row.findViewById<ImageView>(R.id.row_image)
        val cardNumber = row.findViewById<TextView>(R.id.row_card_num)
        val cardExpiration = row.findViewById<TextView>(R.id.row_card_exp)
        val selectedCard = row.findViewById<ImageView>(R.id.row_radio)
        row.tag = NEW_CREDIT_CARD_ID
        cardNumber.text = "New Credit Card"
        cardExpiration.visibility = View.GONE
        cardImage.setImageDrawable(view.context.getDrawable(R.drawable.ic_icon_credit_card))

        row.setSingleClickListener {
            viewModel.setSavedCreditCardPayment(null)
        }
        tableParent.addView(row)
    }

    fun popUserMessageDialog(view: View, status: String?, message: String?) {
        // Setup the alert builder
        val builder = AlertDialog.Builder(view.context)

        // Set the message show.
        val m = if (message != null) message else "There was an error with Auto Reload, but your gift" +
                " card has still been purchased"
        // It is not cancelable, so only the Got it button closes it. getButton and the alertTitle
        // lookup find views only after show(), which is why styling comes after it.
        builder
                .setMessage(m)
                .setCancelable(false)
                .setPositiveButton("Got it") { dialog, id ->
                    dialog.cancel()
                }
        val alert = builder.create()
        alert.setTitle("Gift Card Purchase")
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)

        //manually get the title
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Yes submits the cancellation and leaves the switch off. No turns the switch back on, which
     * runs the switch listener and records enrollment as true.
     */
    fun promptForCancelAutoReload(view: View, reloadSwitch: SwitchCompat, dlg: PurchaseGiftCard) {
        val builder = AlertDialog.Builder(view.context)
        builder.setMessage("Are you sure you want to cancel auto reload for this gift card?")
            .setCancelable(false)
            .setPositiveButton("Yes") { _, _ ->
                submitCancelAutoReload(view)
            }
            .setNegativeButton("No") { dialog, id ->
                reloadSwitch.isChecked = true
                dialog.cancel()
            }
        val alert = builder.create()
        alert.setTitle("Auto Reload")
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)

        //manually get the title
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Yes goes on to continueRemoveGiftCard. No only closes this alert and leaves the card.
     */
    fun promptForRemoveGiftCard(view: View, position: Int, giftCardManageModal: PurchaseGiftCard) {
        val builder = AlertDialog.Builder(view.context)
        builder.setMessage("Are you sure you want to remove this gift card?")
            .setCancelable(false)
            .setPositiveButton("Yes") { dialog, id ->
                continueRemoveGiftCard(dialog, view, position, giftCardManageModal)
            }
            .setNegativeButton("No") { dialog, id ->
                cancelRemoveGiftCard(dialog)
            }
        val alert = builder.create()
        alert.setTitle("Remove Gift Card?")
        alert.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)
        alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)

        //manually get the title
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Removes the card by position, then closes the alert and this fragment, which runs onDismiss.
     */
    fun continueRemoveGiftCard(dialog: DialogInterface, view: View, position: Int, giftCardManageModal: PurchaseGiftCard) {
        (activity as TabActivity?)?.setLoader(view, false)
        viewModel.deleteGiftCard(position)
        dialog.cancel()
        giftCardManageModal.dismiss()
    }

    fun cancelRemoveGiftCard(dialog: DialogInterface) {
        dialog.cancel()
    }

    /**
     * Every validator runs before the results are combined. All step-one error labels therefore
     * update on one tap, rather than stopping at the first failure.
     */
    fun purchaseInfoIsValid(view: View) : Boolean {
        val validAmount =
                viewModel.validateAmount()
        val validCardImage =
                viewModel.validateCardImage()
        val validRecipientSelection =
                viewModel.validateGCRecipientSelection()
        val gcRecipientName =
                view.findViewById<EditText>(R.id.recipient_name).text.toString()
        val validRecipientName =
                viewModel.validateGCRecipientName(gcRecipientName)
        val gcRecipientEmail =
                view.findViewById<EditText>(R.id.recipient_email).text.toString()
        val validRecipientEmail =
                viewModel.validateGCRecipientEmail(gcRecipientEmail)

        val validBonusRecipientSelection =
                viewModel.validateBonusRecipientSelection()
        val bnsRecipientName =
                view.findViewById<EditText>(R.id.reward_recipient_name).text.toString()
        val validBonusRecipientName =
                viewModel.validateBonusRecipientName(bnsRecipientName)
        val bnsRecipientEmail =
                view.findViewById<EditText>(R.id.reward_recipient_email).text.toString()
        val validBonusRecipientEmail =
                viewModel.validateBonusRecipientEmail(bnsRecipientEmail)
        return validAmount && validCardImage && validRecipientSelection && validRecipientName &&
                validRecipientEmail && validBonusRecipientSelection && validBonusRecipientName &&
                validBonusRecipientEmail
    }




    /**
     * Both validators run even when the first fails, so both reload error labels update together.
     */
    fun autoReloadInfoIsValid(view: View): Boolean {
        val reloadAmountIsValid = viewModel.validateReloadTargetAmount()
        val reloadThresholdIsValid = viewModel.validateReloadTriggerAmount()

        return reloadAmountIsValid && reloadThresholdIsValid
    }

    /**
     * A valid saved card skips the form. Otherwise all six new-card validators run before their
     * results combine, so every field error shows at once.
     */
    fun creditCardInfoIsValid(view: View): Boolean {

        var validCC = viewModel.validateSavedCreditCard()
        if(!validCC) {
            val ccName = view.findViewById<EditText>(R.id.cc_name).text.toString()
            val validateCCName = viewModel.validateCCName(ccName)

            val ccNum = view.findViewById<EditText>(R.id.cc_number).text.toString()
            val validateCCNum = viewModel.validateCCNumber(ccNum)

            val ccExp = view.findViewById<EditText>(R.id.cc_expiration).text.toString()
            val validateCCExp = viewModel.validateCCExp(ccExp)

            val ccCVV = view.findViewById<EditText>(R.id.cc_cvv).text.toString()
            val validateCCVV = viewModel.validateCCCVV(ccCVV)

            val ccZip = view.findViewById<EditText>(R.id.cc_zip).text.toString()
            val validateCCZip = viewModel.validateCCZip(ccZip)

            val ccSave = view.findViewById<SwitchCompat>(R.id.cc_save_switch).isChecked
            val validateCCSave = viewModel.validateCCSave(ccSave)

            validCC =  validateCCName && validateCCNum && validateCCExp && validateCCVV && validateCCZip && validateCCSave
        }

        return validCC
    }


    /**
     * With a non-empty error the text is shown. Otherwise invisible=true hides the label but keeps
     * its space, and invisible=false removes it. A hidden label keeps its old text.
     */
    fun setErrorLabel(errorView: TextView, error: String?, invisible: Boolean) {
        when {
            !error.isNullOrEmpty() -> {
                errorView.text = error
                errorView.visibility = View.VISIBLE
            }
            invisible -> errorView.visibility = View.INVISIBLE
            else -> errorView.visibility = View.GONE
        }
    }

    /**
     * Copies the card recipient and reward recipient inputs into the view model. Only the two
     * person arguments are given; the other three are null. The reward person has no message.
     */
    fun setPurchaseTextData(view: View) {
        val name = view.findViewById<EditText>(R.id.recipient_name).text.toString()
        val email = view.findViewById<EditText>(R.id.recipient_email).text.toString()
        val msg = view.findViewById<EditText>(R.id.recipient_message).text.toString()
        val rewardName = view.findViewById<EditText>(R.id.reward_recipient_name).text.toString()
        val rewardEmail = view.findViewById<EditText>(R.id.reward_recipient_email).text.toString()
        val gcPerson = name.let {
            email.let { it1 -> GiftCardPurchasePerson(it, it1, msg) }
        }
        val rewardPerson = if (rewardName !== null && rewardEmail !== null) {
            rewardEmail.let { it1 -> GiftCardPurchasePerson(rewardName, it1, null) }
        }else {
            null
        }
        viewModel.setGiftCardPurchase(null, gcPerson, rewardPerson, null, null)
    }

    /**
     * Builds auto reload data only when enrolled is true and both amounts have values. Otherwise
     * null goes in that slot. It runs on the way to the confirm step.
     */
    fun setPurchaseAutoReloadData(view: View) {
        val selAmount = viewModel.mReloadTargetAmount.value
        val threshold = viewModel.mReloadTriggerAmount.value
        val enrolled = viewModel.mReloadEnrolled.value
        val autoReloadData =
            if (enrolled !== null && enrolled == true && selAmount !== null && threshold !== null) {
                GiftCardPurchaseAutoReload(selAmount, threshold)
            } else {
                null
            }
        viewModel.setGiftCardPurchase(null, null, null, null, autoReloadData)
    }

    /**
     * Every call scrolls to the top and stores the carousel position as the selected image, even
     * when validation keeps the current step. Each accepted change shows one step wrapper and
     * hides the other two.
     */
    fun toggleOrderStep(view: View, newStep: String) {
        val purchStep = view.findViewById<LinearLayout>(R.id.purchase_step_wrapper)
        val autoReloadStep = view.findViewById<LinearLayout>(R.id.auto_reload_step_wrapper)
        val confirmStep = view.findViewById<LinearLayout>(R.id.confirm_step_wrapper)

        val scrollView = view.findViewById<ScrollView>(R.id.purchase_giftcard_scroll)
        scrollView.scrollTo(0, 0)

        // save selected image to view model
        val giftCardsCarousel = view.findViewById<RecyclerView>(R.id.recycler_gift_cards)
        // If the layout has no carousel, image 0 is stored.
        if (giftCardsCarousel !== null) {
            val position = giftCardsCarousel.getCurrentPosition()
            viewModel.setSelectedCardImage(position)
        } else {
            viewModel.setSelectedCardImage(0)
        }

        if (newStep == "purchase") {
            purchStep.visibility = View.VISIBLE
            autoReloadStep.visibility = View.GONE
            confirmStep.visibility = View.GONE
        }
        if (newStep == "auto_reload") {
            // Update mode skips step-one validation, since its purchase step is hidden.
            if(purchaseInfoIsValid(view) || giftCardMode == "update"){
                setPurchaseTextData(view)
                hideKeyboard(view)
                if (giftCardMode == "purchase") {
                    // toggle auto reload switch
                    val autoReloadSwitch = view.findViewById<SwitchCompat>(R.id.switch_auto_reload_opt_in)
                    val autoReloadDisabledText = view.findViewById<TextView>(R.id.reload_disabled_text)
                    // Auto reload is locked off when the card goes to someone else or the amount
                    // is under 10. For example, 5.0 shows the minimum message, while exactly 10.0
                    // leaves the switch usable. Unchecking here fires the switch listener.
                    if(viewModel.mGCRecipientOther.value == true){
                        autoReloadSwitch.isChecked = false
                        autoReloadSwitch.isClickable = false
                        autoReloadDisabledText.text = "Auto reload is currently only available on gift cards you purchase for yourself"
                        autoReloadDisabledText.visibility = View.VISIBLE
                    }else {
                        val amount = viewModel.mGCAmount.value!!
                        if (amount < 10.0) {
                            autoReloadSwitch.isChecked = false
                            autoReloadSwitch.isClickable = false
                            autoReloadDisabledText.text = "Gift card amount must be a minimum of $10 for Auto Reload to be enabled"
                            autoReloadDisabledText.visibility = View.VISIBLE
                        } else {
                            autoReloadSwitch.isClickable = true
                            autoReloadDisabledText.visibility = View.GONE
                        }
                    }
                }
                purchStep.visibility = View.GONE
                autoReloadStep.visibility = View.VISIBLE
                confirmStep.visibility = View.GONE
            }
        }
        // Moving to confirm requires both reload amounts to pass validation. Only then are the
        // reload settings stored.
        if (newStep == "confirm_order") {
            if(autoReloadInfoIsValid(view)){
                setPurchaseAutoReloadData(view)
                hideKeyboard(view)
                purchStep.visibility = View.GONE
                autoReloadStep.visibility = View.GONE
                confirmStep.visibility = View.VISIBLE
            }
        }
    }
    fun setButtonsSelected(buttons: Array<Button>, compareTo: Double?){
        buttons.map{
            it.isSelected = it.text.substring(1, it.text.length).toDouble() == compareTo
        }
    }

    /**
     * Relabels the reload target buttons for the new amount, then marks which amount preset
     * matches. A custom 30.0 matches none of the three.
     */
    fun gcAmountSet(view: View, amount: Double?) {
        val button25 = view.findViewById<Button>(R.id.amount_btn_25)
        val button50 = view.findViewById<Button>(R.id.amount_btn_50)
        val button100 = view.findViewById<Button>(R.id.amount_btn_100)

        preSetReloadTargetBtns(view)

        val buttons = arrayOf(button25, button50, button100)
        setButtonsSelected(buttons, amount)
    }

    /**
     * Picks the highest index above 3 whose choice the compared amount reaches, then labels the
     * buttons with that entry and the two below it. An amount of 50 gives index 4 and buttons $20,
     * $25, $50. An amount of 25 or less gives $10, $20, $25. An amount of 200 gives $75, $100,
     * $200.
     */
    fun preSetReloadTargetBtns(view: View) {
        // pre-set reload/top-up amount buttons
        val target = view.findViewById<Button>(R.id.reload_amount_btn_25)
        val middle = view.findViewById<Button>(R.id.reload_amount_btn_50)
        val top = view.findViewById<Button>(R.id.reload_amount_btn_100)

        val customAmount = view.findViewById<EditText>(R.id.custom_reload_target_amount_field)
        // default to the fourth choice
        var defaultIndex = 3
        val isEdit = giftCardMode == "update"

        // In update mode the card's original amount sets the window. mGCAmount is used when that
        // is null.
        val amountToCompare = if(isEdit && viewModel.mGCOriginalAmount.value != null){ //on edit mode, compare to original amount instead of newly selected amount
            viewModel.mGCOriginalAmount.value
        }else {
            viewModel.mGCAmount.value
        }
        for((i) in reloadButtonChoices.withIndex()){
            if(amountToCompare != null && amountToCompare >= reloadButtonChoices[i] && i > defaultIndex){
                defaultIndex = i
            }
        }

        val selectedTopUpAmounts = mutableListOf<Int>()
        for(i in (defaultIndex - 2)..defaultIndex){
            selectedTopUpAmounts.add(reloadButtonChoices[i])
        }

        target.text = "$" + selectedTopUpAmounts[0].toString()
        middle.text = "$" + selectedTopUpAmounts[1].toString()
        top.text = "$" + selectedTopUpAmounts[2].toString()


        // Re-highlights a button whose new label equals a custom value already typed.
        if(customAmount.text.toString() != "") {
            val buttons = arrayOf(target, middle, top)
            setButtonsSelected(buttons, customAmount.text.toString().toDouble())
        }
    }

    /**
     * Runs on each target change. It highlights a matching button and fills an empty field with
     * the rounded value. It relabels the trigger buttons, opens the trigger section and rebuilds
     * the summary with both amounts in bold. Filling the field runs reloadTargetAmountTextWatcher,
     * which passes the parsed value to setReloadTargetAmount.
     */
    fun reloadTargetAmountSet(view: View, amount: Double?) {
        // select the matching reload/top-up amount button and update the summary
        val target = view.findViewById<Button>(R.id.reload_amount_btn_25)
        val middle = view.findViewById<Button>(R.id.reload_amount_btn_50)
        val top = view.findViewById<Button>(R.id.reload_amount_btn_100)

        val customAmount = view.findViewById<EditText>(R.id.custom_reload_target_amount_field)

        val buttons = arrayOf(target, middle, top)
        setButtonsSelected(buttons, amount)

        if (customAmount.text == null || customAmount.text.toString() == "") {
            customAmount.setText(roundCurrencyToString(viewModel.mReloadTargetAmount.value))
        }

        preSetReloadTriggerBtns(view)

        // toggleReloadTriggerOpen opens only while mReloadEnrolled is true, so this does nothing
        // for a card that is not enrolled.
        toggleReloadTriggerOpen(view, true)

        var summaryText = SpannableStringBuilder().append("Your card will auto reload to ")
        var boldStart: Int = summaryText.length
        var boldSpan = StyleSpan(Typeface.BOLD)
        summaryText.append("$" + roundCurrencyToString(viewModel.mReloadTargetAmount.value))
        summaryText.setSpan(boldSpan, boldStart, summaryText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        summaryText.append(" when the balance reaches ")
        boldStart = summaryText.length
        boldSpan = StyleSpan(Typeface.BOLD)
        summaryText.append("$" + roundCurrencyToString(viewModel.mReloadTriggerAmount.value))
        summaryText.setSpan(boldSpan, boldStart, summaryText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        // null keeps the summaries' current visibility. reloadTriggerAmountSet is what makes them
        // visible.
        setReloadSummaryText(view, summaryText, null)

    }



    /**
     * In purchase mode the reference amount is the lower of the target and the gift card amount.
     * The window ends at the highest index from 3 to 6 whose choice is strictly below the
     * reference, or at 2 if none is. A reference of 50 gives $10, $20, $25, and 100 gives $25,
     * $50, $75. $200 is never offered.
     */
    fun preSetReloadTriggerBtns( view: View ){
        val button25 = view.findViewById<Button>(R.id.reload_trigger_amount_btn_25)
        val button50 = view.findViewById<Button>(R.id.reload_trigger_amount_btn_50)
        val button100 = view.findViewById<Button>(R.id.reload_trigger_amount_btn_100)
        val enterValue = view.findViewById<EditText>(R.id.custom_reload_trigger_amount_field)


        // Outside purchase mode the target alone is the reference.
        val currentValue = if (giftCardMode == "purchase" && viewModel.mGCAmount.value != null && viewModel.mReloadTargetAmount.value != null) {
            minOf(viewModel.mReloadTargetAmount.value!!, viewModel.mGCAmount.value!!)
        } else {
            viewModel.mReloadTargetAmount.value
        }

        // Index of the last of the three choices shown on the buttons
        var selString = 2

        for (i in reloadButtonChoices.indices) {
            if (currentValue != null && currentValue > reloadButtonChoices[i] && i > selString && i < reloadButtonChoices.size - 1) {
                selString = i
            }
        }

        val reloadBtns = reloadButtonChoices.slice(IntRange(selString - 2, selString)).toTypedArray()

        button25.text = "$" + reloadBtns[0]
        button50.text = "$" + reloadBtns[1]
        button100.text = "$" + reloadBtns[2]

        // Just in case there was a custom value entered
        if ( enterValue.text.toString() != "" ) {
            setButtonsSelected(arrayOf(button25, button50, button100), enterValue.text.toString().toDouble())
        }
    }

    /**
     * Highlights a matching trigger button and fills an empty field with the rounded trigger. It
     * rebuilds the same summary that reloadTargetAmountSet builds, then shows both summary views.
     */
    fun reloadTriggerAmountSet(view: View, amount: Double?){
        val reloadTriggerBtns = arrayOf(
            view.findViewById<Button>(R.id.reload_trigger_amount_btn_25),
            view.findViewById<Button>(R.id.reload_trigger_amount_btn_50),
            view.findViewById<Button>(R.id.reload_trigger_amount_btn_100)
        )
        val enterValue = view.findViewById<EditText>(R.id.custom_reload_trigger_amount_field)

        setButtonsSelected(reloadTriggerBtns, amount)

        if (enterValue.text == null || enterValue.text.toString() == "") {
            enterValue.setText(roundCurrencyToString(viewModel.mReloadTriggerAmount.value))
        }

        val reloadSummary = SpannableStringBuilder()
            .append("Your card will auto reload to ")
            .bold {
                append("$")
                append( roundCurrencyToString(viewModel.mReloadTargetAmount.value) )
            }
            .append(" when the balance reaches ")
            .bold {
                append("$")
                append( roundCurrencyToString(viewModel.mReloadTriggerAmount.value) )
            }

        setReloadSummaryText(view,reloadSummary,View.VISIBLE)
    }

    /**
     * Writes the same text to the step-two summary and to its confirm-screen copy. A null
     * visibility leaves both views as they are.
     */
    fun setReloadSummaryText(view: View, text: SpannableStringBuilder, visibility: Int?){
        val reloadSummaryText = view.findViewById<TextView>(R.id.reload_summary_text)
        val confirmReloadSummaryText = view.findViewById<TextView>(R.id.confirm_reload_summary_text)

        if (visibility != null) {
            reloadSummaryText.visibility = visibility
            confirmReloadSummaryText.visibility = visibility
        }
        reloadSummaryText.text = text
        confirmReloadSummaryText.text = text
    }

    /**
     * When enrollment is on, the save-card switch is forced on and made untappable, and the
     * summary, subtext and disclaimer show. When it is off, the switch becomes tappable again but
     * stays checked.
     */
    fun setReloadConfirmationView(view: View, enabled: Boolean){

        val reloadConfirmWrap = view.findViewById<RelativeLayout>(R.id.confirm_reload_summary_wrapper)
        val reloadSaveCCSwitch = view.findViewById<SwitchCompat>(R.id.cc_save_switch)
        val reloadSaveCCSubtext = view.findViewById<TextView>(R.id.cc_save_switch_subtext)
        val reloadDisclaimer = view.findViewById<TextView>(R.id.confirm_auto_reload_disclaimer)

        if (enabled){
            reloadSaveCCSwitch.isChecked = true
            reloadSaveCCSwitch.isClickable = false
            reloadSaveCCSubtext.visibility = View.VISIBLE
            reloadConfirmWrap.visibility = View.VISIBLE
            reloadDisclaimer.visibility = View.VISIBLE

        } else {
            reloadSaveCCSwitch.isClickable = true
            reloadSaveCCSubtext.visibility = View.GONE
            reloadConfirmWrap.visibility = View.GONE
            reloadDisclaimer.visibility = View.GONE
        }
    }

    /**
     * Enrolling opens the target section. Un-enrolling closes target and trigger, which clears
     * both fields. In update mode the confirm button is tappable only while enrolled.
     */
    fun toggleReloadEnrollment(view: View, enrolled: Boolean){
        val confirmBtn = view.findViewById<AppCompatButton>(R.id.confirm_order_button)

        if (enrolled){
            toggleReloadTargetOpen(view,true)
            if( giftCardMode == "update" ){
                confirmBtn.isClickable = true
            }
        } else {
            toggleReloadTargetOpen(view,false)
            toggleReloadTriggerOpen(view,false)
            if( giftCardMode == "update" ){
                confirmBtn.isClickable = false
            }
        }
    }

    /**
     * A null saved card maps to the new-card row's tag, so the check moves there and the card form
     * opens. A saved card checks its own row and collapses the form.
     */
    fun savedCreditCardPaymentSet(view: View, savedCreditCard: SavedCreditCard?){
        checkRowRadio(view, if (savedCreditCard == null) NEW_CREDIT_CARD_ID else savedCreditCard.id.toString())
        toggleCCFormOpen(view, savedCreditCard == null)
    }

    /**
     * Rows whose tag equals the id string get the checked image; every other row gets the
     * unchecked image.
     */
    fun checkRowRadio( view: View, creditCardId: String? ){
        val ccTable = view.findViewById<TableLayout>(R.id.confirm_saved_credit_cards_table)

        for ( cc in ccTable.children ){
            if( cc.tag == creditCardId ){
                cc.findViewById<ImageView>(R.id.row_radio).setImageResource(R.drawable.ic_radio_checked)
            } else {
                cc.findViewById<ImageView>(R.id.row_radio)?.setImageResource(R.drawable.ic_radio_unchecked)
            }
        }
    }

    /**
     * Does nothing when the section is already in the requested state. Opening animates from 0 to
     * the stored height. Closing first clears the field, which sends 0.0, then animates from the
     * current height to 0. reloadTargetOpen changes only when the 300 ms animation ends, so a
     * second call before then compares against the old state.
     */
    fun toggleReloadTargetOpen(view: View, isOpen: Boolean) {
        val reloadTargetWrapper = view.findViewById<LinearLayout>(R.id.reload_target_wrapper)

        reloadTargetWrapper.visibility = View.VISIBLE

        if( isOpen != reloadTargetOpen ) {
            var startHeight = reloadTargetWrapper.measuredHeight
            val endHeight = if(isOpen) {
                startHeight = 0
                reloadTargetWrapperHeight
            }
            else {
                val reloadEditText = view.findViewById<EditText>(R.id.custom_reload_target_amount_field)
                reloadEditText.setText( "" )
                0
            }
            val animator = ValueAnimator.ofInt(startHeight, endHeight).setDuration(300).apply {
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    // Writing layoutParams.height on each frame and requesting layout is what
                    // animates the section; the parent reflows on every frame.
                    reloadTargetWrapper.layoutParams.height = value
                    reloadTargetWrapper.requestLayout()
                }
            }

            val animatorSet = AnimatorSet()
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            animatorSet.play(animator)
            animatorSet.start()

            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    reloadTargetOpen = isOpen
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

            })
        }
    }

    /**
     * Acts only when the request differs from the current state and also matches mReloadEnrolled.
     * It therefore opens only while enrolled and closes only when not enrolled. Closing clears the
     * trigger field and hides both summaries.
     */
    fun toggleReloadTriggerOpen(view: View, isOpen: Boolean) {

        val reloadTriggerWrapper = view.findViewById<LinearLayout>(R.id.reload_trigger_wrapper)

        reloadTriggerWrapper.visibility = View.VISIBLE

        if( isOpen != reloadTriggerOpen && viewModel.mReloadEnrolled.value == isOpen ) {
            var startHeight = reloadTriggerWrapper.measuredHeight
            val endHeight = if(isOpen) {
                startHeight = 0
                reloadTriggerWrapperHeight
            }
            else {
                val reloadEditText = view.findViewById<EditText>(R.id.custom_reload_trigger_amount_field)
                reloadEditText.setText( "" )

                setReloadSummaryText(view,SpannableStringBuilder(""), View.GONE)

                0
            }

            val animator = ValueAnimator.ofInt(startHeight, endHeight).setDuration(300).apply {
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    reloadTriggerWrapper.layoutParams.height = value
                    reloadTriggerWrapper.requestLayout()
                }
            }

            val animatorSet = AnimatorSet()
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            animatorSet.play(animator)
            animatorSet.start()

            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    reloadTriggerOpen = isOpen
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }
    }

    /**
     * Opens to the larger of the measured form height and the error total. For example, 900 px
     * measured against 144 px of errors opens to 900. Closing animates from the current height to
     * 0, and ccFormOpen flips when the animation ends.
     */
    fun toggleCCFormOpen(view: View, isOpen: Boolean) {
        val ccFormWrapper = view.findViewById<LinearLayout>(R.id.cc_form_wrapper)

        ccFormWrapper.visibility = View.VISIBLE

        if( isOpen != ccFormOpen ) {
            val startHeight = if(isOpen) 0 else ccFormWrapper.measuredHeight
            val endHeight = if(isOpen) max(ccFormWrapperHeight,ccFormWrapperHeightWithErrors) else 0

            val animator = ValueAnimator.ofInt(startHeight, endHeight).setDuration(300).apply {
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    ccFormWrapper.layoutParams.height = value
                    ccFormWrapper.requestLayout()
                }
            }

            val animatorSet = AnimatorSet()
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            animatorSet.play(animator)
            animatorSet.start()

            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    ccFormOpen = isOpen
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }
    }

    /**
     * "$$bonusAmount" is a literal $ followed by the value, so 10 shows as "$10". A positive bonus
     * shows the bonus views and opens the section to its closed height. Zero, a negative value or
     * null hides them and collapses the section if it was open.
     */
    fun setBonusViews(view: View, bonusAmount: Int?){
        val bonusBillWrapper = view.findViewById<RelativeLayout>(R.id.amount_bonus_wrapper)
        val bonusDetailsWrapper = view.findViewById<LinearLayout>(R.id.bonus_outer_wrapper)
        val bonusConfirmWrapper = view.findViewById<RelativeLayout>(R.id.conf_bonus_amount_wrapper)
        val bonusAmountNumber = view.findViewById<TextView>(R.id.purchase_bonus_amount_number)
        val recipientName = view.findViewById<TextView>(R.id.confirm_bonus_recipient)
        val recipientHeadline = view.findViewById<TextView>(R.id.reward_recipient_headline)

        if( bonusAmount != null && bonusAmount > 0 ) {
            val formattedAmount = "$$bonusAmount"
            bonusAmountNumber.text = formattedAmount
            recipientHeadline.text = "Claim your $formattedAmount Holiday Reward"

            bonusBillWrapper.visibility = View.VISIBLE
            bonusDetailsWrapper.visibility = View.VISIBLE
            bonusConfirmWrapper.visibility = View.VISIBLE
            recipientName.visibility = View.VISIBLE
            toggleBonusOpen(view,true,false)
        } else {
            bonusBillWrapper.visibility = View.GONE
            bonusDetailsWrapper.visibility = View.GONE
            bonusConfirmWrapper.visibility = View.GONE
            recipientName.visibility = View.GONE
            if( bonusRecipientOpen  ) toggleBonusOpen(view,false,false)
        }
    }



    /**
     * Animates the recipient form from its current height to gcRecipientHeight or 0. Unlike the
     * other toggles, it neither clears fields nor forces visibility. gcRecipientOpen changes when
     * the animation ends.
     */
    fun toggleGcRecipientOpen(view: View, open: Boolean){
        val outerViewWrapper  = view.findViewById<LinearLayout>(R.id.gc_recipient_wrapper)
        if (open != this.gcRecipientOpen) {
            val oldHeight = outerViewWrapper.measuredHeight
            val newHeight = if(open) this.gcRecipientHeight else 0
            val valueAnimator = ValueAnimator.ofInt(oldHeight, newHeight)
                .setDuration(300)
            valueAnimator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                val layoutParams: ViewGroup.LayoutParams = outerViewWrapper.layoutParams
                layoutParams.height = value
                outerViewWrapper.requestLayout()
            }
            val animatorSet = AnimatorSet()
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            animatorSet.play(valueAnimator)
            animatorSet.start()
            animatorSet.addListener(object: Animator.AnimatorListener{
                override fun onAnimationEnd(animation: Animator) {
                    gcRecipientOpen = open
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
        }
    }

    /**
     * Heights by case: opening from the form gives the open height, opening from setBonusViews
     * gives the closed height, closing from the form gives the closed height, and closing from
     * setBonusViews gives 0. formAction=true bypasses the same-state check, so the section resizes
     * as the form inside it opens or closes.
     */
    fun toggleBonusOpen(view: View, open: Boolean, formAction: Boolean){
        val outerViewWrapper = view.findViewById<LinearLayout>(R.id.bonus_outer_wrapper)
        if (open != this.bonusRecipientOpen || formAction) {
            val oldHeight = outerViewWrapper.measuredHeight
            var newHeight: Int

            if (open) {
                newHeight = if(formAction){
                    this.bonusRecipientWrapperOpenHeight
                }else{
                    this.bonusRecipientWrapperClosedHeight
                }

            } else if(!open && formAction) {
                newHeight = this.bonusRecipientWrapperClosedHeight
            }else{
                newHeight = 0
                if(!open){
                    // closing the bonus section also resets the recipient choice and form
                    val toMeButton = view.findViewById<RadioButton>(R.id.reward_recipient_me)
                    val toOtherButton = view.findViewById<RadioButton>(R.id.reward_recipient_other)
                    toMeButton.isSelected = false
                    toOtherButton.isSelected = false
                    this.viewModel.setBonusRecipientOther(false)
                    val rg = view.findViewById<RadioGroup>(R.id.reward_recipient_radio_group)
                    rg.clearCheck()

                    val nameInput = view.findViewById<EditText>(R.id.reward_recipient_name)
                    val emailInput = view.findViewById<EditText>(R.id.reward_recipient_email)
                    nameInput.setText("")
                    emailInput.setText("")
                    // toggleBonusRecipientOpen acts only if the form is open, and then calls back
                    // here with formAction=true.
                    toggleBonusRecipientOpen(view, false)
                }
            }
            val valueAnimator = ValueAnimator.ofInt(oldHeight, newHeight).setDuration(300)
            valueAnimator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                val layoutParams: ViewGroup.LayoutParams = outerViewWrapper.layoutParams
                layoutParams.height = value
                outerViewWrapper.requestLayout()
            }
            val animatorSet = AnimatorSet()
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            animatorSet.play(valueAnimator)
            animatorSet.start()
            animatorSet.addListener(object: Animator.AnimatorListener{
                override fun onAnimationEnd(animation: Animator) {
                    bonusRecipientOpen = open
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
        }
    }

    /**
     * Forces the form visible, then animates it from 0 to bonusRecipientFormOpenHeight, or from
     * its current height to 0. Closing also clears name and email. It has toggleBonusOpen resize
     * the surrounding section alongside. bonusRecipientFormOpen changes when the animation ends.
     */
    fun toggleBonusRecipientOpen(view: View, open: Boolean){
        val outerVIewWrapper = view.findViewById<LinearLayout>(R.id.reward_recipient_wrapper)
        outerVIewWrapper.visibility = View.VISIBLE
        if (open != this.bonusRecipientFormOpen) {
            var oldHeight = outerVIewWrapper.measuredHeight

            if(open){
                oldHeight = 0
            }else{
                val nameInput = view.findViewById<EditText>(R.id.reward_recipient_name)
                val emailInput = view.findViewById<EditText>(R.id.reward_recipient_email)
                nameInput.setText("")
                emailInput.setText("")
            }
            val newHeight = if(open) this.bonusRecipientFormOpenHeight else 0
            val valueAnimator = ValueAnimator.ofInt(oldHeight, newHeight).setDuration(300)
            valueAnimator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                val layoutParams: ViewGroup.LayoutParams = outerVIewWrapper.layoutParams
                layoutParams.height = value
                outerVIewWrapper.requestLayout()
            }
            val animatorSet = AnimatorSet()
            // Started just before this form's animator, so both 300 ms animations run together.
            this.toggleBonusOpen(view, open, true)
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            animatorSet.play(valueAnimator)
            animatorSet.start()
            animatorSet.addListener(object: Animator.AnimatorListener{
                override fun onAnimationEnd(animation: Animator) {
                    bonusRecipientFormOpen = open
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
        }

    }

    /**
     * Writes the confirm-screen lines only when both people are present. A card recipient with an
     * empty name or email counts as the buyer, so the card line says "added to your account" and
     * the bonus points wrapper shows. The bonus line names a complete bonus recipient. Otherwise
     * it says rewards go to the account when mBonusReward is positive, or else it is hidden.
     */
    fun setRecipientText(view: View, gcRecipient: GiftCardPurchasePerson?, bonusRecipient: GiftCardPurchasePerson?){

        val gcRecipientTV = view.findViewById<TextView>(R.id.confirm_gc_recipient)
        val bonusRecipientTV = view.findViewById<TextView>(R.id.confirm_bonus_recipient)
        val mBonusRewards = this.viewModel.mBonusReward.value
        val confirmBonusPointsWrapper = view.findViewById<RelativeLayout>(R.id.confirm_bonus_points_wrapper)

        var gcRecipientValid = true
        if(gcRecipient != null && (gcRecipient.name == "" || gcRecipient.email == "")){
            gcRecipientValid = false
        }

        var bonusRecipientValid = true
        if(bonusRecipient != null && (bonusRecipient.name == "" || bonusRecipient.email == "")){
            bonusRecipientValid = false
        }

        var bonusRewardsValid = false
        if(mBonusRewards != null && mBonusRewards > 0){
            bonusRewardsValid = true
        }


        if(gcRecipient != null && bonusRecipient != null) {
            confirmBonusPointsWrapper.visibility = View.GONE
            if (gcRecipientValid) {
                gcRecipientTV.text = "This card will be sent to " + gcRecipient.name + " - " + gcRecipient.email
                gcRecipientTV.visibility = View.VISIBLE
                if (bonusRecipientValid) {
                    val sb = SpannableStringBuilder()
                    val boldSpan = StyleSpan(Typeface.BOLD)

                    var start = sb.length
                    // A reward of 10 gives a bold "$10" followed by the plain sentence, because
                    // the span ends before the appended text.
                    sb.append("$"+mBonusRewards)
                    sb.setSpan(boldSpan, start, sb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    bonusRecipientTV.text =  sb.append(" in bonus rewards will be sent to " + bonusRecipient.name + " - " + bonusRecipient.email)
                    bonusRecipientTV.visibility = View.VISIBLE
                }  else if(bonusRewardsValid){
                    val sb = SpannableStringBuilder()
                    val boldSpan = StyleSpan(Typeface.BOLD)

                    var start = sb.length
                    sb.append("$"+mBonusRewards)
                    sb.setSpan(boldSpan, start, sb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    bonusRecipientTV.text = sb.append(" in bonus rewards will be added to your account")
                    bonusRecipientTV.visibility = View.VISIBLE
                } else{
                    bonusRecipientTV.visibility = View.GONE
                }
            }else {
                confirmBonusPointsWrapper.visibility = View.VISIBLE
                gcRecipientTV.text = "This card will be added to your account"
                gcRecipientTV.visibility = View.VISIBLE
                if (bonusRecipientValid) {
                    val sb = SpannableStringBuilder()
                    val boldSpan = StyleSpan(Typeface.BOLD)

                    var start = sb.length
                    sb.append("$"+mBonusRewards)
                    sb.setSpan(boldSpan, start, sb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                    bonusRecipientTV.text = sb
                        .append(
                        " in bonus rewards will be sent to " + bonusRecipient.name + " - " + bonusRecipient.email)
                    bonusRecipientTV.visibility = View.VISIBLE
                } else if(bonusRewardsValid){
                    val sb = SpannableStringBuilder()
                    val boldSpan = StyleSpan(Typeface.BOLD)

                    var start = sb.length
                    sb.append("$"+mBonusRewards)
                    sb.setSpan(boldSpan, start, sb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    bonusRecipientTV.text = sb.append(" in bonus rewards will be added to your account")
                    bonusRecipientTV.visibility = View.VISIBLE
                } else {
                    bonusRecipientTV.visibility = View.GONE
                }
            }
        }
    }

    /**
     * true means loading has finished and hides the spinner; false shows it. The submit methods
     * pass false, and the error and success observers pass true.
     */
    fun toggleLocalLoader(loaded: Boolean, view: View){
        val loader = view.findViewById<RelativeLayout>(R.id.local_loading_spinner_wrapper)
        if(loaded){
            loader.visibility = View.GONE
        }else{
            loader.visibility = View.VISIBLE
        }
    }

    /**
     * Uses the root's window token, so the keyboard closes whichever field has focus.
     */
    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * If card validation fails, this only hides the keyboard and leaves the field errors shown. On
     * success the spinner stays until purchaseErrorResponse or cardPurchased arrives. A chosen
     * saved card sends null card data; otherwise the form fields are packaged and sent.
     */
    fun submitPurchase(view: View){
        val creditCardValid: Boolean = creditCardInfoIsValid(view)
        val purchaseGiftcardScroll = view.findViewById<ScrollView>(R.id.purchase_giftcard_scroll)
        hideKeyboard(view)
        if(creditCardValid) {
            this.toggleLocalLoader(false, view)

            if (this.viewModel.mSavedCreditCardPayment.value != null) {
                this.viewModel.submitPurchase(null)
            } else {
                val nameInput = view.findViewById<EditText>(R.id.cc_name).text.toString()
                val cardNumberInput = view.findViewById<EditText>(R.id.cc_number).text.toString()
                val cvvInput = view.findViewById<EditText>(R.id.cc_cvv).text.toString()
                val expirationInput =
                    view.findViewById<EditText>(R.id.cc_expiration).text.toString()
                val zipCodeInput = view.findViewById<EditText>(R.id.cc_zip).text.toString()
                val saveCCSwitch = view.findViewById<SwitchCompat>(R.id.cc_save_switch).isChecked
                // expiration is split on "/" into month and a two-digit year
                val expirationMonth = expirationInput.split("/")[0]
                // Expects "MM/YY": "04/27" gives month "04" and year "2027". Text with no "/"
                // makes index 1 throw.
                val expirationYear = "20" + expirationInput.split("/")[1]
                val creditCardData = GiftCardPurchaseCreditCard(nameInput, cardNumberInput, cvvInput, expirationMonth, expirationYear, zipCodeInput, saveCCSwitch)
                this.viewModel.submitPurchase(creditCardData)

            }
        }

    }

    /**
     * Same flow as submitPurchase, but the data goes to the card at giftCardPosition.
     */
    fun submitUpdateAutoReload(view: View){
        val creditCardValid: Boolean = creditCardInfoIsValid(view)
        hideKeyboard(view)
        if(creditCardValid) {
            this.toggleLocalLoader(false, view)

            if (this.viewModel.mSavedCreditCardPayment.value != null) {
                this.viewModel.submitUpdateAutoReload(null, giftCardPosition)
            } else {
                val nameInput = view.findViewById<EditText>(R.id.cc_name).text.toString()
                val cardNumberInput = view.findViewById<EditText>(R.id.cc_number).text.toString()
                val cvvInput = view.findViewById<EditText>(R.id.cc_cvv).text.toString()
                val expirationInput =
                    view.findViewById<EditText>(R.id.cc_expiration).text.toString()
                val zipCodeInput = view.findViewById<EditText>(R.id.cc_zip).text.toString()
                val saveCCSwitch = view.findViewById<SwitchCompat>(R.id.cc_save_switch).isChecked
                val expirationMonth = expirationInput.split("/")[0]
                val expirationYear = "20" + expirationInput.split("/")[1]
                val creditCardData = GiftCardPurchaseCreditCard(nameInput, cardNumberInput, cvvInput, expirationMonth, expirationYear, zipCodeInput, saveCCSwitch)
                this.viewModel.submitUpdateAutoReload(creditCardData, giftCardPosition)

            }
        }
    }

    /**
     * Runs from the cancel prompt's Yes button with no validation. The spinner stays until a
     * result observer hides it.
     */
    fun submitCancelAutoReload(view: View){
        hideKeyboard(view)
        this.toggleLocalLoader(false, view)
        this.viewModel.submitCancelAutoReload(giftCardPosition)
    }

    /**
     * dismiss() leads to onDismiss, which reports to the target fragment.
     */
    fun handlePurchaseComplete(view: View) {
        this.toggleLocalLoader(true, view)
        dismiss()
    }
    

    /**
     * Runs on every dismissal, including after a purchase or a removal. Each time it sends
     * RESULT_OK with an empty intent and request code 4574 to the target fragment, if one is set.
     */
    override fun onDismiss(dialog: DialogInterface) {
        // report the closed dialog back to the fragment that opened it
        val intent = Intent()
        targetFragment?.onActivityResult(4574, Activity.RESULT_OK, intent)
        dialog.dismiss()
        super.onDismiss(dialog)
    }

        }
