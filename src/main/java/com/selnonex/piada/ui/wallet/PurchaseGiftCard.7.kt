package com.selnonex.piada.ui.wallet

import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.selnonex.piada.R
import com.selnonex.piada.data.models.GiftCardPurchaseAutoReload
import com.selnonex.piada.data.models.GiftCardPurchasePerson
import com.selnonex.piada.extensions.getCurrentPosition
import com.selnonex.piada.helpers.roundCurrencyToString

class PurchaseGiftCard : DialogFragment() {
    private lateinit var viewModel: WalletViewModel

    var giftCardMode: String = "purchase"
    private var reloadButtonChoices: Array<Int> = arrayOf(5, 10, 20, 25, 50, 75, 100, 200)

    /**
     * Both validators run before the results are combined, so a failing target amount never skips
     * the trigger check.
     */
    fun autoReloadInfoIsValid(view: View): Boolean {
        val reloadAmountIsValid = viewModel.validateReloadTargetAmount()
        val reloadThresholdIsValid = viewModel.validateReloadTriggerAmount()

        return reloadAmountIsValid && reloadThresholdIsValid
    }

    fun creditCardInfoIsValid(view: View): Boolean {

        // A valid saved card skips every field check below. Otherwise all six validators run
        // before the results are combined, so none is skipped by an earlier failure.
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
     * A non-empty error always shows. Otherwise INVISIBLE keeps the label's layout space and GONE
     * collapses it.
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

    fun setPurchaseAutoReloadData(view: View) {
        val selAmount = viewModel.mReloadTargetAmount.value
        val threshold = viewModel.mReloadTriggerAmount.value
        val enrolled = viewModel.mReloadEnrolled.value
        // Auto reload data is set only when enrollment is true and both amounts exist; any other
        // case sets it to null.
        val autoReloadData =
            if (enrolled !== null && enrolled == true && selAmount !== null && threshold !== null) {
                GiftCardPurchaseAutoReload(selAmount, threshold)
            } else {
                null
            }
        viewModel.setGiftCardPurchase(null, null, null, null, autoReloadData)
    }

    fun toggleOrderStep(view: View, newStep: String) {
        val purchStep = view.findViewById<LinearLayout>(R.id.purchase_step_wrapper)
        val autoReloadStep = view.findViewById<LinearLayout>(R.id.auto_reload_step_wrapper)
        val confirmStep = view.findViewById<LinearLayout>(R.id.confirm_step_wrapper)

        val scrollView = view.findViewById<ScrollView>(R.id.purchase_giftcard_scroll)
        // Each step change starts back at the top of the form.
        scrollView.scrollTo(0, 0)

        // save selected image to view model
        val giftCardsCarousel = view.findViewById<RecyclerView>(R.id.recycler_gift_cards)
        // The card image is saved before the step checks, so it is stored even when validation
        // keeps the current step. Without a carousel the first image is used.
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
            // In update mode the step opens even when purchase validation fails. A failed check
            // leaves all three steps' visibility unchanged.
            if(purchaseInfoIsValid(view) || giftCardMode == "update"){
                setPurchaseTextData(view)
                hideKeyboard(view)
                if (giftCardMode == "purchase") {
                    // toggle auto reload switch
                    val autoReloadSwitch = view.findViewById<SwitchCompat>(R.id.switch_auto_reload_opt_in)
                    val autoReloadDisabledText = view.findViewById<TextView>(R.id.reload_disabled_text)
                    // Auto reload is locked off for cards bought for someone else and for amounts
                    // under 10. The amount must be set here or the !! throws.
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

    fun gcAmountSet(view: View, amount: Double?) {
        val button25 = view.findViewById<Button>(R.id.amount_btn_25)
        val button50 = view.findViewById<Button>(R.id.amount_btn_50)
        val button100 = view.findViewById<Button>(R.id.amount_btn_100)

        // Relabel the reload buttons first, since their amounts depend on the gift card amount.
        preSetReloadTargetBtns(view)

        val buttons = arrayOf(button25, button50, button100)
        setButtonsSelected(buttons, amount)
    }

    fun preSetReloadTargetBtns(view: View) {
        // pre-set reload/top-up amount buttons
        val target = view.findViewById<Button>(R.id.reload_amount_btn_25)
        val middle = view.findViewById<Button>(R.id.reload_amount_btn_50)
        val top = view.findViewById<Button>(R.id.reload_amount_btn_100)

        val customAmount = view.findViewById<EditText>(R.id.custom_reload_target_amount_field)
        // default to the fourth choice
        var defaultIndex = 3
        val isEdit = giftCardMode == "update"

        // In edit mode the original amount drives the buttons, so changing the amount doesn't
        // shift them.
        val amountToCompare = if(isEdit && viewModel.mGCOriginalAmount.value != null){ //on edit mode, compare to original amount instead of newly selected amount
            viewModel.mGCOriginalAmount.value
        }else {
            viewModel.mGCAmount.value
        }
        // Only indexes above 3 can replace the default, so the window never starts below index 1.
        // Amount 50 gives index 4 and buttons $20, $25, $50. Amount 250 gives index 7 and $75,
        // $100, $200. A null or small amount keeps $10, $20, $25.
        for((i) in reloadButtonChoices.withIndex()){
            if(amountToCompare != null && amountToCompare >= reloadButtonChoices[i] && i > defaultIndex){
                defaultIndex = i
            }
        }

        val selectedTopUpAmounts = mutableListOf<Int>()
        for(i in (defaultIndex - 2)..defaultIndex){
            selectedTopUpAmounts.add(reloadButtonChoices[i])
        }

        // The labels shift with the amount, so the id suffixes need not match the amounts shown.
        target.text = "$" + selectedTopUpAmounts[0].toString()
        middle.text = "$" + selectedTopUpAmounts[1].toString()
        top.text = "$" + selectedTopUpAmounts[2].toString()


        if(customAmount.text.toString() != "") {
            val buttons = arrayOf(target, middle, top)
            setButtonsSelected(buttons, customAmount.text.toString().toDouble())
        }
    }

    fun reloadTargetAmountSet(view: View, amount: Double?) {
        // select the matching reload/top-up amount button and update the summary
        val target = view.findViewById<Button>(R.id.reload_amount_btn_25)
        val middle = view.findViewById<Button>(R.id.reload_amount_btn_50)
        val top = view.findViewById<Button>(R.id.reload_amount_btn_100)

        val customAmount = view.findViewById<EditText>(R.id.custom_reload_target_amount_field)

        val buttons = arrayOf(target, middle, top)
        setButtonsSelected(buttons, amount)

        // Fill the field from the view model only when it is empty, so a typed amount is never
        // overwritten.
        if (customAmount.text == null || customAmount.text.toString() == "") {
            customAmount.setText(roundCurrencyToString(viewModel.mReloadTargetAmount.value))
        }

        preSetReloadTriggerBtns(view)

        toggleReloadTriggerOpen(view, true)

        var summaryText = SpannableStringBuilder().append("Your card will auto reload to ")
        var boldStart: Int = summaryText.length
        // A span object can be attached only once; setting it again would move it. That is why
        // each bold amount gets its own StyleSpan.
        var boldSpan = StyleSpan(Typeface.BOLD)
        summaryText.append("$" + roundCurrencyToString(viewModel.mReloadTargetAmount.value))
        summaryText.setSpan(boldSpan, boldStart, summaryText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        summaryText.append(" when the balance reaches ")
        boldStart = summaryText.length
        boldSpan = StyleSpan(Typeface.BOLD)
        summaryText.append("$" + roundCurrencyToString(viewModel.mReloadTriggerAmount.value))
        summaryText.setSpan(boldSpan, boldStart, summaryText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        setReloadSummaryText(view, summaryText, null)

    }

}
