package com.selnonex.piada.ui.wallet

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.doOnLayout
import androidx.fragment.app.DialogFragment
import com.selnonex.piada.R
import com.selnonex.piada.TabActivity

/**
 * Sections are collapsed by setting their height to 0, and each open height is kept in the fields
 * below so it can be restored later.
 */
class PurchaseGiftCard : DialogFragment() {

    private var bonusRecipientFormOpenHeight = 0
    var bonusRecipientWrapperClosedHeight = 0
    private var bonusRecipientWrapperOpenHeight = 0
    var ccFormWrapperHeight = 0
    private var gcRecipientHeight = 0
    var giftCardPosition: Int? = null
    private var reloadTargetWrapperHeight = 0
    private var reloadTriggerWrapperHeight = 0
    /**
     * This must be assigned before initializeWindow runs, because its first use happens before any
     * layout.
     */
    lateinit var viewModel: WalletViewModel
    var giftCardMode = "purchase"

    fun initializeWindow(view: View) {
        val recipientWrapper: LinearLayout = view.findViewById(R.id.gc_recipient_wrapper)
        val context = view.context!!
        val density = context.resources.displayMetrics.density
        viewModel.setGiftCardImages()

        // Once laid out, remember each section's open height and collapse it
        view.doOnLayout {
            // The height must be saved before it is set to 0, or the saved open height would be 0.
            gcRecipientHeight = recipientWrapper.measuredHeight
            val recipientParams = recipientWrapper.layoutParams
            recipientParams.height = 0
            recipientWrapper.layoutParams = recipientParams
            recipientWrapper.requestLayout()

            val bonusOuterWrapper: LinearLayout = view.findViewById(R.id.bonus_outer_wrapper)
            val rewardRecipientWrapper: LinearLayout = view.findViewById(R.id.reward_recipient_wrapper)
            // Both open heights are read before rewardRecipientWrapper is collapsed below. 24 *
            // density turns 24dp into pixels, so at density 2.0 a 300px section is stored as 348.
            bonusRecipientWrapperOpenHeight = (bonusOuterWrapper.measuredHeight + density * 24).toInt()
            bonusRecipientFormOpenHeight = (rewardRecipientWrapper.measuredHeight + density * 24).toInt()
            val rewardRecipientParams = rewardRecipientWrapper.layoutParams
            rewardRecipientParams.height = 0
            rewardRecipientWrapper.layoutParams = rewardRecipientParams
            rewardRecipientWrapper.requestLayout()

            val reloadTargetWrapper: LinearLayout = view.findViewById(R.id.reload_target_wrapper)
            // The reload sections and the card form get 5dp of extra room instead of 24dp.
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

            val autoReloadStepWrapper: LinearLayout = view.findViewById(R.id.auto_reload_step_wrapper)
            // These steps are hidden with GONE rather than height 0, so no height is stored for
            // them.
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

            // This second pass waits for the layout that the collapses above requested, so
            // bonusOuterWrapper is measured with its reward recipient form at zero height. That
            // gives the closed height, not the open one.
            view.doOnLayout {
                bonusRecipientWrapperClosedHeight =
                    (bonusOuterWrapper.measuredHeight + 24 * density).toInt()

                val bonusWrapperParams = bonusOuterWrapper.layoutParams
                bonusWrapperParams.height = 0
                bonusOuterWrapper.layoutParams = bonusWrapperParams
                bonusOuterWrapper.requestLayout()

                // Update mode is applied only after every section has been measured and collapsed.
                // It then hides the purchase step and opens straight at the auto-reload step.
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

                    // The gift card number and PIN are read from viewModel only after this call.
                    viewModel.setGiftCardData(giftCardPosition)
                    newFlag.visibility = View.GONE
                    reloadHeadline.text = "Manage Gift Card"
                    confirmHeadline.text = "Manage Payment Method"
                    orderButton.text = "Select Payment"
                    pinNumber.text = viewModel.mGCNumber.value
                    pin.text = viewModel.mGCPin.value
                    manageAutoReload.visibility = View.VISIBLE
                    deleteCardWrapper.visibility = View.VISIBLE
                    deleteCardDivider.visibility = View.VISIBLE
                    pinWrapper.visibility = View.VISIBLE
                    pinDivider.visibility = View.VISIBLE
                    // A null enrolment value leaves the switch unchecked.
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

        // This runs before either doOnLayout block, while every stored height is still 0.
        setUIListeners(view)
    }
}
