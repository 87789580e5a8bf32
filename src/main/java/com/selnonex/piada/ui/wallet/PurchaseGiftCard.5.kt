package com.selnonex.piada.ui.wallet

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.selnonex.piada.R
import com.selnonex.piada.extensions.setSingleClickListener

// This file shows one part of the PurchaseGiftCard dialog: the setUIListeners wiring that
// attaches click, text and switch handlers to the views, plus the helper that opens a link.
// Members used here that are declared in other parts of the class:
//   protected var amountTextWatcher: TextWatcher
//   protected var reloadTargetAmountTextWatcher: TextWatcher
//   protected var reloadTriggerAmountTextWatcher: TextWatcher
//   fun promptForCancelAutoReload(view: View, reloadSwitch: SwitchCompat, dlg: PurchaseGiftCard)
//   fun promptForRemoveGiftCard(view: View, position: Int, giftCardManageModal: PurchaseGiftCard)
//   fun toggleOrderStep(view: View, newStep: String)
//   fun toggleGcRecipientOpen(view: View, open: Boolean)
//   fun toggleBonusRecipientOpen(view: View, open: Boolean)
class PurchaseGiftCard : DialogFragment() {

  lateinit var viewModel: WalletViewModel

  internal var giftCardPosition: Int? = null

  private var pinHidden = true

  /**
   * Every id looked up here must exist in the given view; a missing one comes back null and the
   * first call on it throws. Call this once per view, since the text watchers are added, not
   * replaced.
   */
  fun setUIListeners(view: View) {

    val dlg = this
    val closeBtn = view.findViewById<ImageButton>(R.id.btn_close)
    val nextBtnToReload = view.findViewById<Button>(R.id.gift_card_purchase_button)
    val confirmOrderBtn = view.findViewById<Button>(R.id.confirm_order_button)
    val backBtnToReload = view.findViewById<ImageButton>(R.id.prev_btn_to_reload)
    val backBtnToPurchase = view.findViewById<ImageButton>(R.id.prev_btn_to_purchase)
    val submitOrderBtn = view.findViewById<Button>(R.id.submit_order_button)
    val deleteGCBtn = view.findViewById<AppCompatButton>(R.id.delete_gift_card_button)

    closeBtn.setSingleClickListener(closeListener(dlg))

    // The forward button and the back button from the confirm step both go to "auto_reload". These
    // step names must match the ones toggleOrderStep handles.
    nextBtnToReload.setSingleClickListener {
      toggleOrderStep(view, "auto_reload")
    }

    confirmOrderBtn.setSingleClickListener {
      toggleOrderStep(view, "confirm_order")
    }

    backBtnToReload.setSingleClickListener {
      toggleOrderStep(view, "auto_reload")
    }

    backBtnToPurchase.setSingleClickListener {
      toggleOrderStep(view, "purchase")
    }

    deleteGCBtn.setSingleClickListener {
      // giftCardPosition must be set before this button can be tapped, because the !! throws if it
      // is still null.
      promptForRemoveGiftCard(view, giftCardPosition!!, dlg)
    }

    // Step 1 -- Purchasing
    val amt25 = view.findViewById<Button>(R.id.amount_btn_25)
    val amt50 = view.findViewById<Button>(R.id.amount_btn_50)
    val amt100 = view.findViewById<Button>(R.id.amount_btn_100)
    val customAmountField = view.findViewById<EditText>(R.id.custom_amount_field)

    amt25.setSingleClickListener(amount25Listener(customAmountField))
    amt50.setSingleClickListener(amount50Listener(customAmountField))
    amt100.setSingleClickListener(amount100Listener(customAmountField))
    customAmountField.addTextChangedListener(amountTextWatcher)

    // Step 2: Auto Reload Settings
    // Target Amount
    val reloadTargetAmtBtn1 = view.findViewById<View>(R.id.reload_amount_btn_25)
    val reloadTargetAmtBtn2 = view.findViewById<View>(R.id.reload_amount_btn_50)
    val reloadTargetAmtBtn3 = view.findViewById<View>(R.id.reload_amount_btn_100)
    val customReloadTargetAmountField = view.findViewById<EditText>(R.id.custom_reload_target_amount_field)

    reloadTargetAmtBtn1.setSingleClickListener(reloadTargetAmount1Listener(customReloadTargetAmountField, reloadTargetAmtBtn1))
    reloadTargetAmtBtn2.setSingleClickListener(reloadTargetAmount2Listener(customReloadTargetAmountField, reloadTargetAmtBtn2))
    reloadTargetAmtBtn3.setSingleClickListener(reloadTargetAmount3Listener(customReloadTargetAmountField, reloadTargetAmtBtn3))
    customReloadTargetAmountField.addTextChangedListener(reloadTargetAmountTextWatcher)

    // Reload Trigger Amount
    val reloadTriggerAmtBtn1 = view.findViewById<View>(R.id.reload_trigger_amount_btn_25)
    val reloadTriggerAmtBtn2 = view.findViewById<View>(R.id.reload_trigger_amount_btn_50)
    val reloadTriggerAmtBtn3 = view.findViewById<View>(R.id.reload_trigger_amount_btn_100)
    val customReloadTriggerAmountField = view.findViewById<EditText>(R.id.custom_reload_trigger_amount_field)

    reloadTriggerAmtBtn1.setSingleClickListener(reloadTriggerAmount1Listener(customReloadTriggerAmountField, reloadTriggerAmtBtn1))
    reloadTriggerAmtBtn2.setSingleClickListener(reloadTriggerAmount2Listener(customReloadTriggerAmountField, reloadTriggerAmtBtn2))
    reloadTriggerAmtBtn3.setSingleClickListener(reloadTriggerAmount3Listener(customReloadTriggerAmountField, reloadTriggerAmtBtn3))
    customReloadTriggerAmountField.addTextChangedListener(reloadTriggerAmountTextWatcher)

    // Reload OptIn/OptOut Switch
    val autoReloadSwitch = view.findViewById<SwitchCompat>(R.id.switch_auto_reload_opt_in)
    val card = this

    // This listener also runs when the checked state is changed from code, not only on a user tap.
    autoReloadSwitch.setOnCheckedChangeListener { _, isChecked ->
      if (!isChecked && card.viewModel.getMGCReloadInitialStatus().value != null &&
        card.viewModel.getMGCReloadInitialStatus().value!!) {
          // Only prompt for "cancel reload" should user originally have reload enabled and then turns it OFF
          promptForCancelAutoReload(view, autoReloadSwitch, dlg)
      } else {
          // Every other change is written straight to the view model: turning on, or turning off
          // when the user was not enrolled at the start.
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

    // pinHidden starts true, so the first tap shows the PIN and the next one hides it again. The
    // visible views and the label are swapped first, then the flag is flipped to match.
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

    // This uses a plain click listener, so every tap toggles the PIN.
    managePinReveal.setOnClickListener(listener)


    // Add card recipient info
    val gcRecipientMeBtn = view.findViewById<RadioButton>(R.id.gc_recipient_me_btn)
    val gcRecipientOtherBtn = view.findViewById<RadioButton>(R.id.gc_recipient_other_btn)

    // Choosing "me" also empties the recipient name, email and message, so entries made for
    // another recipient are not kept.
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

    // Choosing the bonus recipient does not clear any fields, unlike the gift card recipient
    // choice above.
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
    // The watcher is given its own field so it can read and rewrite that field's text as the user
    // types.
    ccExpirationField.addTextChangedListener(creditCardExpirationWatcher(ccExpirationField))

    // Confirm Order screen
    val confMissingCreditCards = view.findViewById<TextView>(R.id.confirm_missing_credit_cards)
    confMissingCreditCards.setSingleClickListener {
      linkOut("https://restaurant.example/faq#saved_credit_cards")
    }
    val confTerms = view.findViewById<TextView>(R.id.confirm_gift_card_terms)
    confTerms.setSingleClickListener {
      linkOut("https://restaurant.example/privacy-policy")
    }

    submitOrderBtn.setSingleClickListener(submitOrderListener(view, this))
  }

  /**
   * startActivity throws ActivityNotFoundException when no installed app can handle the VIEW
   * intent for the URL.
   */
  fun linkOut(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)
    startActivity(intent)
  }

}
