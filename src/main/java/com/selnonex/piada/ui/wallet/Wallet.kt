/*
 * Shows the signed-in user's gift-card wallet and routes every card action through a
 * WalletViewModel scoped to the hosting activity, so anything else that asks the same activity for
 * WalletViewModel gets the same instance. onCreateView inflates the layout, wires the buttons and
 * subscribes to the view model's LiveData, which rebuilds the card list, switches between wallet
 * content and a sign-in notice, and turns one-shot events into snackbars or error dialogs. Adding
 * a card goes through an AlertDialog whose number and PIN are validated by the view model before
 * submission. Purchase, update and reward-code flows open dialog fragments. The activity's
 * setLoader is called with false when a request starts and with true when most result events
 * arrive.
 */
package com.selnonex.piada.ui.wallet

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.GiftCard
import com.selnonex.piada.data.models.User
import com.selnonex.piada.extensions.setSingleClickListener
import com.selnonex.piada.ui.rewards.ClaimRewardCode

class Wallet : Fragment() {
    private lateinit var viewModel: WalletViewModel
    /**
     * Holds the layout of the most recently opened add-card dialog; it is set in
     * popNewGiftCardDialog and read by submitGiftCard's error path, and it is lateinit, so reading
     * it before any dialog has been opened throws.
     */
    private lateinit var dialogView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than the fragment, so the view model outlives this
        // fragment's view; if the fragment has no activity, the elvis branch throws instead of
        // creating an unscoped view model.
        viewModel = activity?.run {
            ViewModelProviders.of(this)[WalletViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_wallet, container, false)
        // Uses requireView() rather than v; this is safe because LiveData only delivers once
        // viewLifecycleOwner is started, and by then onCreateView has returned v as the fragment's
        // view.
        viewModel.mGiftCards.observe(viewLifecycleOwner, Observer {
            it?.run {
                buildGiftCardsList(requireView(), it)
            }
        })
        // Runs before displayBonusRewardsBlock at the end of this method, which reads
        // mHolidayCampaign.value only once when it builds its text.
        viewModel.setHolidayCampaign()
        val addNewGiftCardBtn = v.findViewById<Button>(R.id.add_card_btn)
        addNewGiftCardBtn.setSingleClickListener {
            popNewGiftCardDialog(v)
        }
        val btnPurchaseGiftcard = v.findViewById<Button>(R.id.purchase_giftcard_btn)
        btnPurchaseGiftcard.setSingleClickListener {
            renderPurchaseGiftcardModal(v, inflater, parentFragmentManager)
        }
        val btnAutoReload = v.findViewById<CardView>(R.id.auto_reload_block)
        btnAutoReload.setSingleClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://bistro.example/gift-cards/auto-reload"))
            startActivity(browserIntent)
        }
        val btnEnterRewardCode = v.findViewById<Button>(R.id.claim_reward_code_button)
        btnEnterRewardCode.setSingleClickListener {
            renderClaimRewardCodeModal(v, inflater, parentFragmentManager)
        }
        val btnRewardsLearnMore = v.findViewById<TextView>(R.id.gc_spend_bonus_learn_more)
        btnRewardsLearnMore.setSingleClickListener {
            linkOut("https://bistro.example/rewards/earn-more")
        }
        val bonusPointsTv = v.findViewById<TextView>(R.id.text_bonus_points)
        val bonusPointsText = SpannableStringBuilder()
        val newTextColor = resources.getColor(R.color.colorPrimaryRed)
        // The span covers only "NEW: " (indices 0 to 5). With SPAN_INCLUSIVE_EXCLUSIVE, text
        // appended at the span's end is not covered, so the sentence that follows keeps the
        // default color.
        var startIndex = bonusPointsText.length
        bonusPointsText.append("NEW: ")
        bonusPointsText.setSpan(
            ForegroundColorSpan(newTextColor),
            startIndex,
            bonusPointsText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        bonusPointsText.append("When you pay with a Bistro gift card at checkout, you'll earn an extra 5 points per $1 spent!")

        bonusPointsTv.text = bonusPointsText

        // Each event observer below acts only when getContentIfNotHandled returns non-null
        // content; null content skips the block.
        viewModel.errorResponse.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(v, true)
                // Falls back to "Error" when mErrorTitle holds no value; otherwise the stored
                // title is used.
                var title = "Error"
                if (viewModel.mErrorTitle.value != null) {
                    title = viewModel.mErrorTitle.value.toString()
                }
                (activity as TabActivity?)?.popErrorDialog(v, title, it)
            }
        })

        // A successful add gives a green snackbar, because popMessage is called with error =
        // false.
        viewModel.cardAdded.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(v, true)
                val message = "Gift card added."
                popMessage(v, message, false)
            }
        })

        viewModel.walletCardPurchased.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let {
                popCardPurchased(v)
            }
        })

        viewModel.walletCardUpdated.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let {
                popCardUpdated(v)
            }
        })

        // Deleting a card only calls setLoader here; no message is shown.
        viewModel.cardDeleted.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(v, true)
            }
        })

        viewModel.mCurrentUser.observe(viewLifecycleOwner, Observer {
            toggleUserSignInContent(v, it)
        })

        // Unlike the other observers, this one passes the event's own Boolean to setLoader instead
        // of a fixed true.
        viewModel.giftCardsLoaded.observe(viewLifecycleOwner, Observer {
            it.getContentIfNotHandled()?.let {
                (activity as TabActivity?)?.setLoader(v, it)
            }
        })

        viewModel.getCurrentUser()
        displayBonusRewardsBlock(v)
        (activity as TabActivity?)?.run {
            topBarConfig(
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
        }
        return v
    }

    /**
     * Runs on every mGiftCards emission and creates a new layout manager and adapter each time.
     * The wrapper's height is reset to WRAP_CONTENT so it sizes to the list, and the wrapper is
     * hidden entirely when the list is empty. The adapter's click callback supplies an Int
     * position, which is forwarded to the update modal.
     */
    fun buildGiftCardsList(view: View, giftCards: List<GiftCard>) {
        val list = view.findViewById<RecyclerView>(R.id.recycler_gift_cards)
        val listWrapper = view.findViewById<RelativeLayout>(R.id.gift_cards_wrapper)
        val wrapperParams = listWrapper.layoutParams
        wrapperParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        listWrapper.layoutParams = wrapperParams
        if (giftCards.size > 0) {
            listWrapper.visibility = View.VISIBLE
        } else {
            listWrapper.visibility = View.GONE
        }
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        list.layoutManager = layoutManager
        list.adapter = GiftCardListAdapter(giftCards) {
            renderUpdateGiftcardModal(view, parentFragmentManager, it)
        }
    }

    /**
     * The text is built every time, but marketingBonusApplies alone decides whether the block is
     * visible. In the header, the first six characters, "Reward", are gold and " Yourself" is not.
     * In the body, the gold span starts at index 34, the length of "This holiday season, we're
     * giving ", and ends before the closing clause.
     */
    fun displayBonusRewardsBlock(view: View) {
        val bonusRewardsWrapper = view.findViewById<CardView>(R.id.get_rewarded_block)
        val blockHeader = view.findViewById<TextView>(R.id.holiday_block_text_header)
        val blockText = view.findViewById<TextView>(R.id.holiday_block_text_text)
        val headerText = SpannableStringBuilder()
        val newTextColor = resources.getColor(R.color.gold)
        var startIndex = headerText.length
        headerText.append("Reward")
        headerText.setSpan(
            ForegroundColorSpan(newTextColor),
            startIndex,
            headerText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        headerText.append(" Yourself")
        blockHeader.text = headerText
        val bodyText = SpannableStringBuilder()
            .append("This holiday season, we're giving ")
        startIndex = bodyText.length
        bodyText.append("$10 in Bistro rewards for every $25 in gift cards purchased")
        bodyText.setSpan(
            ForegroundColorSpan(newTextColor),
            startIndex,
            bodyText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // If the campaign has no value yet, the safe call yields null, and the string template
        // inserts the text "null".
        bodyText.append(" purchased in-store or via the app through ${viewModel.mHolidayCampaign.value?.prettyEndDate()}")
        blockText.text = bodyText
        if (viewModel.marketingBonusApplies()) {
            bonusRewardsWrapper.visibility = View.VISIBLE
        } else {
            bonusRewardsWrapper.visibility = View.GONE
        }

    }

    /**
     * A null user hides the scrolling wallet content and shows the sign-in message; a non-null
     * user does the reverse.
     */
    fun toggleUserSignInContent(view: View, user: User?) {
        val walletContent = view.findViewById<ScrollView>(R.id.walletContent)
        val noContentNotice = view.findViewById<LinearLayout>(R.id.signInMessage)
        if (user != null) { // Toggle scroll-content into view
            walletContent.visibility = View.VISIBLE
            noContentNotice.visibility = View.GONE
        } else { // Toggle sign-in message into view
            walletContent.visibility = View.GONE
            noContentNotice.visibility = View.VISIBLE
        }
    }

    fun linkOut(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
    }

    /**
     * The background is red when error is true and green otherwise; the text is white in both
     * cases.
     */
    fun popMessage(view: View, message: String, error: Boolean) {
        val successPop = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        if (error) {
            successPop.setBackgroundTint(
                ContextCompat.getColor(
                    view.context,
                    R.color.colorPrimaryRed
                )
            )
        } else {
            successPop.setBackgroundTint(ContextCompat.getColor(view.context, R.color.green))
        }
        successPop.setTextColor(ContextCompat.getColor(view.context, R.color.white))
        successPop.show()
    }

    fun popNewGiftCardDialog(view: View) {

        val builder: AlertDialog.Builder = AlertDialog.Builder(view.context)
        val inflater = layoutInflater
        builder.setTitle("Add Gift Card")
        // Inflated with a null parent because AlertDialog attaches the view itself through
        // setView.
        val dialogLayout = inflater.inflate(R.layout.partial_gift_card_dialog, null)
        val numberInput = dialogLayout.findViewById<EditText>(R.id.card_number)
        val pinInput = dialogLayout.findViewById<EditText>(R.id.card_pin)
        builder.setView(dialogLayout)
        // Kept so that setAllGCErrorStates can look up the dialog's inputs and error labels; the
        // fragment root passed in as view does not contain them.
        dialogView = dialogLayout
        builder.setCancelable(true)
            .setPositiveButton("Apply") { dialog, _ ->
                submitGiftCard(dialog, view, numberInput.text.toString(), pinInput.text.toString())
            }
            .setNegativeButton(
                "Cancel"
            ) { dialog, _ ->
                cancelGiftCard(dialog)
            }
        val alert = builder.create()
        alert.show()
        // AlertDialog creates its buttons only during show(), so getButton, the text styling and
        // the extra click handler must come after alert.show().
        val positiveBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)
        positiveBtn.setSingleClickListener {
            submitGiftCard(alert, view, numberInput.text.toString(), pinInput.text.toString())
        }
        val negativeBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        negativeBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)
        // alertTitle is the title view inside the AppCompat dialog layout; the lookup can return
        // null, hence the safe call.
        val titleTv = alert.findViewById<TextView>(R.id.alertTitle)
        titleTv?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Valid only when both flags are exactly true; a null or false value for either counts as
     * invalid. The result depends on the validate calls having already updated mGCNumValid and
     * mGCPinValid.
     */
    fun isGcValid(): Boolean {
        return if (viewModel.mGCNumValid.value == true) {
            viewModel.mGCPinValid.value == true
        } else false
    }

    fun setGCNumberError(view: View, errorMessage: String?) {
        val errTv = view.findViewById<TextView>(R.id.gc_number_error)
        errTv.text = errorMessage
        if (errorMessage != null) {
            errTv.visibility = View.VISIBLE
        } else {
            errTv.visibility = View.GONE
        }
    }

    /**
     * Same show/hide rule as setGCNumberError: a non-null message is displayed, and null clears
     * and hides the label.
     */
    fun setGCPinError(view: View, errorMessage: String?) {
        val errTv = view.findViewById<TextView>(R.id.gc_pin_error)
        errTv.text = errorMessage
        if (errorMessage != null) {
            errTv.visibility = View.VISIBLE
        } else {
            errTv.visibility = View.GONE
        }
    }

    fun submitGiftCard(
        dialog: DialogInterface,
        view: View,
        number: String,
        pin: String
    ) {
        // Both fields are validated before the check, so isGcValid reads flags for the current
        // input rather than for an earlier attempt.
        viewModel.validateGCNumber(number)
        viewModel.validateGCPin(pin)
        if (isGcValid()) {
            (activity as TabActivity?)?.setLoader(view, false)
            dialog.cancel()
            // The trailing lambda is empty, so nothing in this method reacts when the submission
            // completes.
            viewModel.submitGiftCard(number, pin) {
            }
        } else {
            // dialogView is used instead of view because the inputs and error labels belong to the
            // dialog layout, not the fragment root.
            setAllGCErrorStates(dialogView)
        }
    }

    /**
     * Re-reads both inputs from the dialog and validates them again, then shows or hides each
     * error label depending on whether the view model's error value is null.
     */
    fun setAllGCErrorStates(view: View) {
        val numberInput = view.findViewById<EditText>(R.id.card_number)
        val number = numberInput.text.toString()
        viewModel.validateGCNumber(number)
        setGCNumberError(view, viewModel.mGCNumError.value)
        val pinInput = view.findViewById<EditText>(R.id.card_pin)
        val pin = pinInput.text.toString()
        viewModel.validateGCPin(pin)
        setGCPinError(view, viewModel.mGCPinError.value)
    }

    fun cancelGiftCard(dialog: DialogInterface) {
        dialog.cancel()
    }

    fun promptForRemoveGiftCard(view: View, position: Int) {
        val builder = AlertDialog.Builder(view.context)
        // Not cancelable, so the user has to choose Yes or No; position is the adapter index of
        // the card to remove.
        builder.setMessage("Are you sure you want to remove this gift card?")
            .setCancelable(false)
            .setPositiveButton("Yes") { dialog, _ ->
                continueRemoveGiftCard(
                    dialog,
                    view,
                    position
                )
            }
            .setNegativeButton(
                "No"
            ) { dialog, _ -> cancelRemoveGiftCard(dialog) }
        val alert = builder.create()
        alert.setTitle("Remove Gift Card?")
        alert.show()
        val positiveBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)
        val negativeBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        negativeBtn?.setTextAppearance(view.context, R.style.pDialogBtnText)
        val titleTv = alert.findViewById<TextView>(R.id.alertTitle)
        titleTv?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Left empty because an AlertDialog button dismisses the dialog after its listener runs.
     */
    fun cancelRemoveGiftCard(dialog: DialogInterface) {}

    fun continueRemoveGiftCard(dialog: DialogInterface, view: View, position: Int) {
        (activity as TabActivity?)?.setLoader(view, false)
        // Removes the card by list position; the loader is set back through the cardDeleted
        // observer.
        viewModel.deleteGiftCard(position)
        dialog.cancel()
    }

    fun renderPurchaseGiftcardModal(
        view: View,
        inflater: LayoutInflater,
        parentFragmentManager: FragmentManager

    ) {
        (activity as TabActivity?)?.setLoader(view, false)
        val modal = PurchaseGiftCard()
        val bundle = Bundle()
        // The mode is given only through the shared view model; the bundle stays empty in purchase
        // mode.
        viewModel.mGiftCardMode.setValue("purchase")
        modal.arguments = bundle
        modal.show(parentFragmentManager, "Info")
    }

    fun renderUpdateGiftcardModal(
        view: View,
        parentFragmentManager: FragmentManager,
        position: Int
    ) {
        (activity as TabActivity?)?.setLoader(view, false)
        val modal = PurchaseGiftCard()
        val bundle = Bundle()
        // In update mode, the mode is written to both the bundle and the view model, and the
        // card's position goes in the bundle.
        bundle.putString("mode","update")
        bundle.putInt("position", position)

        viewModel.mGiftCardMode.setValue("update")
        modal.arguments = bundle
        modal.show(parentFragmentManager, "Info")
    }

    //***********************************
// Claim Reward Code Modal
    fun renderClaimRewardCodeModal(
        view: View,
        inflater: LayoutInflater,
        parentFragmentManager: FragmentManager
    ) {
        // Unlike the purchase and update modals, this one does not call setLoader before showing.
        val modal = ClaimRewardCode()
        val bundle = Bundle()
        modal.arguments = bundle
        modal.show(parentFragmentManager, "Info")
    }


    /**
     * Shown from the walletCardPurchased observer with fixed text on a green background.
     */
    fun popCardPurchased(view: View) {
        val successPop =  Snackbar.make(view, "You did it! A confirmation email is on the way.", Snackbar.LENGTH_LONG)
        successPop.setBackgroundTint(ContextCompat.getColor(view.context, R.color.green))
        successPop.setTextColor(ContextCompat.getColor(view.context, R.color.white))
        successPop.show()
    }

    /**
     * Shown from the walletCardUpdated observer and styled the same way as popCardPurchased.
     */
    fun popCardUpdated(view: View) {
        val successPop =  Snackbar.make(view, "Gift card has been updated", Snackbar.LENGTH_LONG)
        successPop.setBackgroundTint(ContextCompat.getColor(view.context, R.color.green))
        successPop.setTextColor(ContextCompat.getColor(view.context, R.color.white))
        successPop.show()
    }

}
