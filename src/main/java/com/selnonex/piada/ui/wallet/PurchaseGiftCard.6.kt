package com.selnonex.piada.ui.wallet

import android.content.DialogInterface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity
import com.selnonex.piada.data.models.GiftCardImage
import com.selnonex.piada.data.models.SavedCreditCard
import com.selnonex.piada.extensions.setSingleClickListener

/**
 * Full-screen dialog for buying a gift card: card artwork carousels, saved-card payment rows, a
 * holiday bonus block and purchase validation.
 */
class PurchaseGiftCard : DialogFragment() {
    internal lateinit var viewModel: WalletViewModel

    private lateinit var cardImagesAdapter: WalletGiftCardImagesListAdapter
    private lateinit var selectedCardImagesAdapter: WalletGiftCardImagesListAdapter

    /**
     * Running total of pixels added to the card form wrapper by adjustHeightAfterError; it only
     * grows.
     */
    @JvmField var ccFormWrapperHeightWithErrors: Int = 0

    /**
     * Row tag for the "New Credit Card" row, so it never matches a saved card row, whose tag is
     * that card's id.
     */
    private val NEW_CREDIT_CARD_ID: String = "-1"



    override fun onStart() {
        super.onStart()
        // dialog is null when the fragment is not shown as a dialog. The window exists after
        // super.onStart(), so the full-screen size is set here.
        val dlg = dialog
        if (dlg != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dlg.window!!.setLayout(width, height)
        }
    }

    /**
     * Each call adds 24dp more to the wrapper, e.g. density 2.0 gives 48px. The wrapper height
     * must already be a fixed pixel value for the sum to mean anything.
     */
    fun adjustHeightAfterError(view: View, wrapperView: View, errorView: View) {
        val scale = view.context.resources.displayMetrics.density
        val dpAsPixels = (24 * scale).toInt()

        wrapperView.layoutParams.height = wrapperView.layoutParams.height + dpAsPixels
        this.ccFormWrapperHeightWithErrors += dpAsPixels
    }

    fun displayAutoReloadBonusBlock(view: View) {
        val holidayBlock = view.findViewById<CardView>(R.id.get_rewarded_block)
        val holidayHeader = view.findViewById<TextView>(R.id.holiday_block_text_header)
        val holidayText = view.findViewById<TextView>(R.id.holiday_block_text_text)
        var stringAsSpan = SpannableStringBuilder()
        var color = resources.getColor(R.color.gold)
        var boldSpan = ForegroundColorSpan(color)
        var spanStartIndex = stringAsSpan.length
        // SPAN_INCLUSIVE_EXCLUSIVE ends the gold span at "Reward", so " Yourself" appended
        // afterwards stays uncolored.
        stringAsSpan.append("Reward")
        stringAsSpan.setSpan(boldSpan, spanStartIndex, stringAsSpan.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        stringAsSpan.append(" Yourself")
        holidayHeader.text = stringAsSpan

        stringAsSpan = SpannableStringBuilder()
        stringAsSpan.append("This holiday season, we're giving ")
        color = resources.getColor(R.color.gold)
        boldSpan = ForegroundColorSpan(color)
        // The span starts after the 34 characters of the lead-in text.
        spanStartIndex = stringAsSpan.length
        // "$10" and "$25" stay literal because a Kotlin template needs a name or brace after $.
        stringAsSpan.append("$10 in Piada rewards for every $25 in gift cards")
        stringAsSpan.setSpan(boldSpan, spanStartIndex, stringAsSpan.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        stringAsSpan.append(" purchased or auto-reloaded through ${viewModel.mHolidayCampaign.value?.prettyEndDate()}")
        holidayText.text = stringAsSpan

        // The texts are always filled in; only the block's visibility depends on the bonus.
        if (viewModel.marketingBonusApplies()) {
            holidayBlock.visibility = View.VISIBLE
        } else {
            holidayBlock.visibility = View.GONE
        }
    }

    fun buildGiftCardsList(view: View, giftCards: List<GiftCardImage>) {
        val cardImages = view.findViewById<RecyclerView>(R.id.recycler_gift_cards)
        cardImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // Item clicks do nothing in this list.
        cardImages.adapter = WalletGiftCardImagesListAdapter(giftCards) { }
        cardImagesAdapter = cardImages.adapter as WalletGiftCardImagesListAdapter
        // Snaps the nearest item to the start edge after each scroll.
        GravitySnapHelper(Gravity.START).attachToRecyclerView(cardImages)
    }

    fun buildSelectedGiftCardList(view: View, giftCards: List<GiftCardImage>) {
        val giftCard = view.findViewById<RecyclerView>(R.id.recycler_selected_gift_card)
        giftCard.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        giftCard.adapter = WalletGiftCardImagesListAdapter(giftCards) { }
        selectedCardImagesAdapter = giftCard.adapter as WalletGiftCardImagesListAdapter
        GravitySnapHelper(Gravity.START).attachToRecyclerView(giftCard)
    }

    fun buildSavedCreditCardList(view: View, inflater: LayoutInflater, savedCreditCards: List<SavedCreditCard>) {
        // An empty list still yields the "New Credit Card" row, which always comes last.
        for (savedCC in savedCreditCards) {
            this.inflateSavedCCRow(view, inflater, savedCC)
        }
        this.inflateNewCCRow(view, inflater)
    }

    fun inflateSavedCCRow(view: View, inflater: LayoutInflater, creditCard: SavedCreditCard?) {
        val tableParent = view.findViewById<View>(R.id.confirm_saved_credit_cards_table) as ViewGroup
        val row = inflater.inflate(R.layout.partial_saved_credit_card_row, tableParent, false)
        val cardImage = row.findViewById<ImageView>(R.id.row_image)
        val cardNumber = row.findViewById<TextView>(R.id.row_card_num)
        val cardExpiration = row.findViewById<TextView>(R.id.row_card_exp)
        val selectedCard = row.findViewById<ImageView>(R.id.row_radio)
        // creditCard must not be null; the !! throws here before the row is added.
        row.tag = "${creditCard!!.id}"
        cardNumber.text = "•••• •••• •••• " + creditCard.card_suffix
        cardExpiration.text = creditCard.prettyExpiration()
        // Unknown card types get the generic card icon.
        val image = when (creditCard.card_type) {
            "mastercard" -> R.drawable.ic_icon_mastercard
            "visa" -> R.drawable.ic_icon_visa
            "discover" -> R.drawable.ic_icon_discover
            "american_express" -> R.drawable.ic_icon_amex
            else -> R.drawable.ic_icon_credit_card
        }
        cardImage.setImageDrawable(view.context.getDrawable(image))

        // Only the radio of the card selected at inflation time is checked.
        if (viewModel.mSavedCreditCardPayment.value?.id == creditCard.id) {
            selectedCard.setImageResource(R.drawable.ic_radio_checked)
        }

        row.setSingleClickListener {
            viewModel.setSavedCreditCardPayment(creditCard)
        }
        tableParent.addView(row)
    }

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
            // Choosing null as the payment means paying with a new card.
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
        builder
                .setMessage(m)
                .setCancelable(false)
                .setPositiveButton("Got it") { dialog, id ->
                    dialog.cancel()
                }
        val alert = builder.create()
        alert.setTitle("Gift Card Purchase")
        alert.show()
        // Buttons and title exist only after show(), so styling is applied afterwards.
        alert.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextAppearance(view.context, R.style.pDialogBtnText)

        //manually get the title
        alert.findViewById<TextView>(R.id.alertTitle)?.setTextAppearance(view.context, R.style.pHeadlineExtraBold)
    }

    /**
     * Shown after the auto reload switch was turned off; setCancelable(false) forces a Yes or No.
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

    fun continueRemoveGiftCard(dialog: DialogInterface, view: View, position: Int, giftCardManageModal: PurchaseGiftCard) {
        (activity as TabActivity?)?.setLoader(view, false)
        viewModel.deleteGiftCard(position)
        dialog.cancel()
        // Closes the manage modal as well as the confirmation, after the delete has been
        // requested.
        giftCardManageModal.dismiss()
    }

    fun cancelRemoveGiftCard(dialog: DialogInterface) {
        dialog.cancel()
    }

    fun purchaseInfoIsValid(view: View) : Boolean {
        // Each validator is called and stored before they are combined, so every check runs even
        // when an earlier one fails. A single && chain would stop at the first false.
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


}
