package com.selnonex.piada.ui.wallet

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.text.SpannableStringBuilder
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.text.bold
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import com.selnonex.piada.R
import com.selnonex.piada.data.models.SavedCreditCard
import com.selnonex.piada.helpers.roundCurrencyToString
import kotlin.math.max

class PurchaseGiftCard : DialogFragment() {

    lateinit var viewModel: WalletViewModel

    var giftCardMode: String = "purchase"

    private var NEW_CREDIT_CARD_ID = "-1"
    private var ccFormOpen = false
    var ccFormWrapperHeight: Int = 0
    var ccFormWrapperHeightWithErrors: Int = 0

    fun preSetReloadTriggerBtns( view: View ){
        val button25 = view.findViewById<Button>(R.id.reload_trigger_amount_btn_25)
        val button50 = view.findViewById<Button>(R.id.reload_trigger_amount_btn_50)
        val button100 = view.findViewById<Button>(R.id.reload_trigger_amount_btn_100)
        val enterValue = view.findViewById<EditText>(R.id.custom_reload_trigger_amount_field)


        // In purchase mode the buttons are sized against the smaller of the reload target and the
        // gift card amount. If either value is missing, only the target is used, which may itself
        // be null.
        val currentValue = if (giftCardMode == "purchase" && viewModel.getMGCAmount().value != null && viewModel.getMReloadTargetAmount().value != null) {
            minOf(viewModel.getMReloadTargetAmount().value!!, viewModel.getMGCAmount().value!!)
        } else {
            viewModel.getMReloadTargetAmount().value
        }

        // Index of the last of the three choices shown on the buttons
        var selString = 2

        // Only indices 3 to 6 can be picked, and only when their choice is below currentValue.
        // Because the choices ascend, the last match wins. Example: 60 picks index 4 (50), so the
        // buttons show 20, 25 and 50. With null or 25 or less, they stay at 5, 10 and 20.
        for (i in reloadButtonChoices.indices) {
            if (currentValue != null && currentValue > reloadButtonChoices[i] && i > selString && i < reloadButtonChoices.size - 1) {
                selString = i
            }
        }

        // selString is never below 2, so the three-wide slice always starts at index 0 or later.
        val reloadBtns = reloadButtonChoices.slice(IntRange(selString - 2, selString)).toTypedArray()

        button25.text = "$" + reloadBtns[0]
        button50.text = "$" + reloadBtns[1]
        button100.text = "$" + reloadBtns[2]

        // Just in case there was a custom value entered
        if ( enterValue.text.toString() != "" ) {
            setButtonsSelected(arrayOf(button25, button50, button100), enterValue.text.toString().toDouble())
        }
    }

    fun reloadTriggerAmountSet(view: View, amount: Double?){
        val reloadTriggerBtns = arrayOf(
            view.findViewById<Button>(R.id.reload_trigger_amount_btn_25),
            view.findViewById<Button>(R.id.reload_trigger_amount_btn_50),
            view.findViewById<Button>(R.id.reload_trigger_amount_btn_100)
        )
        val enterValue = view.findViewById<EditText>(R.id.custom_reload_trigger_amount_field)

        setButtonsSelected(reloadTriggerBtns, amount)

        // Fill the field only when it is empty, so a value the user typed is kept.
        if (enterValue.text == null || enterValue.text.toString() == "") {
            enterValue.setText(roundCurrencyToString(viewModel.getMReloadTriggerAmount().value))
        }

        // The summary always reads the target and trigger from the view model, not the amount
        // passed in.
        val reloadSummary = SpannableStringBuilder()
            .append("Your card will auto reload to ")
            .bold {
                append("$")
                append( roundCurrencyToString(viewModel.getMReloadTargetAmount().value) )
            }
            .append(" when the balance reaches ")
            .bold {
                append("$")
                append( roundCurrencyToString(viewModel.getMReloadTriggerAmount().value) )
            }

        setReloadSummaryText(view,reloadSummary,View.VISIBLE)
    }

    /**
     * A null visibility updates only the text. Both summary views always get the same text.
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

    fun setReloadConfirmationView(view: View, enabled: Boolean){

        val reloadConfirmWrap = view.findViewById<RelativeLayout>(R.id.confirm_reload_summary_wrapper)
        val reloadSaveCCSwitch = view.findViewById<SwitchCompat>(R.id.cc_save_switch)
        val reloadSaveCCSubtext = view.findViewById<TextView>(R.id.cc_save_switch_subtext)
        val reloadDisclaimer = view.findViewById<TextView>(R.id.confirm_auto_reload_disclaimer)

        // Enrolling forces the save-card switch on and locks it. Turning enrollment off unlocks
        // the switch but leaves it checked.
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

    fun toggleReloadEnrollment(view: View, enrolled: Boolean){
        val confirmBtn = view.findViewById<AppCompatButton>(R.id.confirm_order_button)

        if (enrolled){
            toggleReloadTargetOpen(view,true)
            // The confirm button's clickability is changed only in update mode.
            if( giftCardMode == "update" ){
                confirmBtn.isClickable = true
            }
        } else {
            // Leaving enrollment collapses both the target and trigger sections.
            toggleReloadTargetOpen(view,false)
            toggleReloadTriggerOpen(view,false)
            if( giftCardMode == "update" ){
                confirmBtn.isClickable = false
            }
        }
    }

    fun savedCreditCardPaymentSet(view: View, savedCreditCard: SavedCreditCard?){
        // A null card selects the row tagged NEW_CREDIT_CARD_ID. The card form opens only for that
        // row.
        checkRowRadio(view, if (savedCreditCard == null) NEW_CREDIT_CARD_ID else savedCreditCard.id.toString())
        toggleCCFormOpen(view, savedCreditCard == null)
    }

    fun checkRowRadio( view: View, creditCardId: String? ){
        val ccTable = view.findViewById<TableLayout>(R.id.confirm_saved_credit_cards_table)

        for ( cc in ccTable.children ){
            // A matching row must contain row_radio. Other rows without one are skipped by the
            // safe call.
            if( cc.tag == creditCardId ){
                cc.findViewById<ImageView>(R.id.row_radio).setImageResource(R.drawable.ic_radio_checked)
            } else {
                cc.findViewById<ImageView>(R.id.row_radio)?.setImageResource(R.drawable.ic_radio_unchecked)
            }
        }
    }

    private var reloadTargetOpen = false
    private var reloadTargetWrapperHeight: Int = 0
    fun toggleReloadTargetOpen(view: View, isOpen: Boolean) {
        val reloadTargetWrapper = view.findViewById<LinearLayout>(R.id.reload_target_wrapper)

        reloadTargetWrapper.visibility = View.VISIBLE

        // The open flag changes only when the animation ends. During the 300 ms run, a repeat call
        // with the same isOpen still passes this check and starts another animation.
        if( isOpen != reloadTargetOpen ) {
            var startHeight = reloadTargetWrapper.measuredHeight
            val endHeight = if(isOpen) {
                // Opening always grows from 0, whatever height is measured now.
                startHeight = 0
                reloadTargetWrapperHeight
            }
            else {
                // Collapsing clears the custom target amount.
                val reloadEditText = view.findViewById<EditText>(R.id.custom_reload_target_amount_field)
                reloadEditText.setText( "" )
                0
            }
            val animator = ValueAnimator.ofInt(startHeight, endHeight).setDuration(300).apply {
                addUpdateListener { animation ->
                    val value = animation.animatedValue as Int
                    // The height is set on every frame. requestLayout makes each step take effect.
                    reloadTargetWrapper.layoutParams.height = value
                    reloadTargetWrapper.requestLayout()
                }
            }

            val animatorSet = AnimatorSet()
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            animatorSet.play(animator)
            animatorSet.start()

            // The listener is added after start(). It misses onAnimationStart, which is empty, but
            // still gets onAnimationEnd, which comes on a later frame.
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

    private var reloadTriggerOpen = false
    private var reloadTriggerWrapperHeight: Int = 0
    fun toggleReloadTriggerOpen(view: View, isOpen: Boolean) {

        val reloadTriggerWrapper = view.findViewById<LinearLayout>(R.id.reload_trigger_wrapper)

        reloadTriggerWrapper.visibility = View.VISIBLE

        // The trigger section moves only toward the view model's enrolled state. Opening needs
        // enrolled true, and closing needs it false.
        if( isOpen != reloadTriggerOpen && viewModel.getMReloadEnrolled().value == isOpen ) {
            var startHeight = reloadTriggerWrapper.measuredHeight
            val endHeight = if(isOpen) {
                startHeight = 0
                reloadTriggerWrapperHeight
            }
            else {
                val reloadEditText = view.findViewById<EditText>(R.id.custom_reload_trigger_amount_field)
                reloadEditText.setText( "" )

                // Closing the trigger section also empties and hides both reload summaries.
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

    fun toggleCCFormOpen(view: View, isOpen: Boolean) {
        val ccFormWrapper = view.findViewById<LinearLayout>(R.id.cc_form_wrapper)

        ccFormWrapper.visibility = View.VISIBLE

        if( isOpen != ccFormOpen ) {
            val startHeight = if(isOpen) 0 else ccFormWrapper.measuredHeight
            // Opens to the taller of the two recorded heights, so error text fits. Example: 400
            // and 520 give 520.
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
     * Must stay ascending with at least three entries for the button selection to work. The last
     * entry is never chosen as the top button.
     */
    var reloadButtonChoices = arrayOf(5, 10, 20, 25, 50, 75, 100, 200)

    var bonusRecipientOpen = false
    fun setBonusViews(view: View, bonusAmount: Int?){
        val bonusBillWrapper = view.findViewById<RelativeLayout>(R.id.amount_bonus_wrapper)
        val bonusDetailsWrapper = view.findViewById<LinearLayout>(R.id.bonus_outer_wrapper)
        val bonusConfirmWrapper = view.findViewById<RelativeLayout>(R.id.conf_bonus_amount_wrapper)
        val bonusAmountNumber = view.findViewById<TextView>(R.id.purchase_bonus_amount_number)
        val recipientName = view.findViewById<TextView>(R.id.confirm_bonus_recipient)
        val recipientHeadline = view.findViewById<TextView>(R.id.reward_recipient_headline)

        // A null, zero or negative bonus hides every bonus view.
        if( bonusAmount != null && bonusAmount > 0 ) {
            // The first $ is literal and the second interpolates, so 10 becomes "$10".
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
            // toggleBonusOpen is called here only while bonusRecipientOpen is true.
            if( bonusRecipientOpen  ) toggleBonusOpen(view,false,false)
        }
    }

}
