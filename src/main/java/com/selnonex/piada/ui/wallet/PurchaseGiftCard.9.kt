package com.selnonex.piada.ui.wallet

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.selnonex.piada.R
import com.selnonex.piada.data.models.GiftCardPurchaseCreditCard
import com.selnonex.piada.data.models.GiftCardPurchasePerson

/**
 * Dialog for buying a gift card and for updating or cancelling auto reload. It animates three
 * collapsible sections by setting each wrapper's layout height frame by frame.
 */
class PurchaseGiftCard : DialogFragment() {

    // cached dimension values for animations
    private var gcRecipientHeight = 0
    /**
     * The open flags change only when an animation ends, so they record the last finished state
     * rather than the last requested one.
     */
    private var gcRecipientOpen = false
    /**
     * These heights stay 0 until assigned, so opening a section before they are set animates it to
     * height 0.
     */
    private var bonusRecipientWrapperClosedHeight = 0
    private var bonusRecipientWrapperOpenHeight = 0
    private var bonusRecipientFormOpenHeight = 0
    private var bonusRecipientOpen = false
    private var bonusRecipientFormOpen = false

    /**
     * Passed as is to both auto reload calls. It stays null unless the caller assigns it.
     */
    var giftCardPosition: Int? = null

    lateinit var viewModel: WalletViewModel

    fun toggleGcRecipientOpen(view: View, open: Boolean){
        val outerViewWrapper  = view.findViewById<LinearLayout>(R.id.gc_recipient_wrapper)
        // Asking for the state the section already has does nothing, so repeated taps do not
        // restart the animation.
        if (open != this.gcRecipientOpen) {
            // Starting from the measured height lets a collapse begin wherever the wrapper
            // currently stands.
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
            // The listener is attached after start(). This is harmless because onAnimationEnd
            // fires on a later frame.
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

    fun toggleBonusOpen(view: View, open: Boolean, formAction: Boolean){
        val outerViewWrapper = view.findViewById<LinearLayout>(R.id.bonus_outer_wrapper)
        // formAction forces a resize even when the open flag already matches, because opening or
        // closing the inner recipient form changes the height this wrapper needs.
        if (open != this.bonusRecipientOpen || formAction) {
            val oldHeight = outerViewWrapper.measuredHeight
            var newHeight: Int

            // Height rules: open with the form gives the open height, and open alone gives the
            // closed height. Close with formAction shrinks back to the closed height. A plain
            // close collapses to 0 and clears the recipient choice and inputs.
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
                    // This animates only if the form flag is true. It then calls back into
                    // toggleBonusOpen with formAction set.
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

    fun toggleBonusRecipientOpen(view: View, open: Boolean){
        val outerVIewWrapper = view.findViewById<LinearLayout>(R.id.reward_recipient_wrapper)
        // The wrapper is made visible on every call. Nothing in this class hides it again, so
        // collapsing relies on height 0.
        outerVIewWrapper.visibility = View.VISIBLE
        if (open != this.bonusRecipientFormOpen) {
            var oldHeight = outerVIewWrapper.measuredHeight

            if(open){
                // Opening always grows from 0, whatever height was measured before.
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
            // The outer bonus wrapper is resized in the same step so it grows or shrinks together
            // with the inner form.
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
     * Text changes only when both recipients are non-null. If either is null, every view keeps its
     * previous text and visibility.
     */
    fun setRecipientText(view: View, gcRecipient: GiftCardPurchasePerson?, bonusRecipient: GiftCardPurchasePerson?){

        val gcRecipientTV = view.findViewById<TextView>(R.id.confirm_gc_recipient)
        val bonusRecipientTV = view.findViewById<TextView>(R.id.confirm_bonus_recipient)
        val mBonusRewards = this.viewModel.mBonusReward.value
        val confirmBonusPointsWrapper = view.findViewById<RelativeLayout>(R.id.confirm_bonus_points_wrapper)

        var gcRecipientValid = true
        // An empty name or email makes the recipient invalid. In that case the card goes to the
        // buyer's own account.
        if(gcRecipient != null && (gcRecipient.name == "" || gcRecipient.email == "")){
            gcRecipientValid = false
        }

        var bonusRecipientValid = true
        if(bonusRecipient != null && (bonusRecipient.name == "" || bonusRecipient.email == "")){
            bonusRecipientValid = false
        }

        // The bonus line is shown without a recipient only when the reward amount is known and
        // above 0.
        var bonusRewardsValid = false
        if(mBonusRewards != null && mBonusRewards > 0){
            bonusRewardsValid = true
        }


        if(gcRecipient != null && bonusRecipient != null) {
            confirmBonusPointsWrapper.visibility = View.GONE
            // With a valid card recipient, the bonus points block is hidden. Otherwise the card is
            // added to the account and the block is shown.
            if (gcRecipientValid) {
                gcRecipientTV.text = "This card will be sent to " + gcRecipient.name + " - " + gcRecipient.email
                gcRecipientTV.visibility = View.VISIBLE
                if (bonusRecipientValid) {
                    val sb = SpannableStringBuilder()
                    val boldSpan = StyleSpan(Typeface.BOLD)

                    // The builder is empty, so start is 0. For a reward of 10, "$10" is bold over
                    // 0 to 3, and the appended sentence stays regular because the span excludes
                    // its end.
                    var start = sb.length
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
     * Passing true hides the spinner and false shows it.
     */
    fun toggleLocalLoader(loaded: Boolean, view: View){
        val loader = view.findViewById<RelativeLayout>(R.id.local_loading_spinner_wrapper)
        if(loaded){
            loader.visibility = View.GONE
        }else{
            loader.visibility = View.VISIBLE
        }
    }

    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun submitPurchase(view: View){
        val creditCardValid: Boolean = creditCardInfoIsValid(view)
        val purchaseGiftcardScroll = view.findViewById<ScrollView>(R.id.purchase_giftcard_scroll)
        hideKeyboard(view)
        if(creditCardValid) {
            // The spinner stays visible until handlePurchaseComplete hides it.
            this.toggleLocalLoader(false, view)

            // With a saved card on file, the form fields are not read and null card data is
            // passed.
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
                // The input must contain "/", because without it index 1 is out of range and this
                // line throws. Example: "08/27" gives month "08" and year "2027".
                val expirationYear = "20" + expirationInput.split("/")[1]
                val creditCardData = GiftCardPurchaseCreditCard(nameInput, cardNumberInput, cvvInput, expirationMonth, expirationYear, zipCodeInput, saveCCSwitch)
                this.viewModel.submitPurchase(creditCardData)

            }
        }

    }

    fun submitUpdateAutoReload(view: View){
        val creditCardValid: Boolean = creditCardInfoIsValid(view)
        hideKeyboard(view)
        if(creditCardValid) {
            this.toggleLocalLoader(false, view)

            if (this.viewModel.mSavedCreditCardPayment.value != null) {
                // giftCardPosition is forwarded even when null.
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

    fun submitCancelAutoReload(view: View){
        hideKeyboard(view)
        this.toggleLocalLoader(false, view)
        this.viewModel.submitCancelAutoReload(giftCardPosition)
    }

    fun handlePurchaseComplete(view: View) {
        // The spinner is hidden before dismissing so it does not remain in the view.
        this.toggleLocalLoader(true, view)
        dismiss()
    }
    
    companion object {
        /**
         * Arguments are stored under "KEY_TITLE" and "KEY_SUBTITLE". Readers must use these exact
         * keys.
         */
        fun newInstance(title:String, subTitle: String): PurchaseGiftCard {
            val args = Bundle()
            args.putString("KEY_TITLE", title)
            args.putString("KEY_SUBTITLE", subTitle)
            val fragmentFirst = PurchaseGiftCard()
            fragmentFirst.arguments = args
            return fragmentFirst
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // report the closed dialog back to the fragment that opened it
        val intent = Intent()
        val targetFragment =  targetFragment
        // Every dismissal reports RESULT_OK with an empty intent, whether or not a purchase
        // finished. Without a target fragment, nothing is reported.
        targetFragment?.onActivityResult(4574, Activity.RESULT_OK, intent)
        dialog.dismiss()
        super.onDismiss(dialog)
    }

    fun cancelRemoveGiftCard(dialog: DialogInterface){}
}
