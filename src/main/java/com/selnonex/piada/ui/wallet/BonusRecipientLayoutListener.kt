/*
 * One-shot layout callback that records the bonus recipient wrapper's measured height plus
 * padding, collapses the wrapper to zero height, and, in "update" mode, reconfigures the shared
 * dialog views for managing an existing gift card. State is shared through PurchaseGiftCard
 * (closed height, mode, position, view model) and through the Ref holders, whose elements must be
 * set before the layout pass fires.
 */
package com.selnonex.piada.ui.wallet

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import com.selnonex.piada.R
import kotlin.jvm.internal.Ref

class BonusRecipientLayoutListener(
    private val purchaseGiftCard: PurchaseGiftCard,
    private val bonusRecipientWrapper: Ref.ObjectRef<LinearLayout?>,
    private val density: Ref.FloatRef,
    private val anchorView: View,
    private val reloadStepWrapper: Ref.ObjectRef<LinearLayout?>
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Unregistering first makes the body run once per registration, so later layout passes,
        // including the one requested below, do not repeat it.
        v.removeOnLayoutChangeListener(this)
        // The closed height is the measured height plus 24 dp converted to pixels and truncated,
        // e.g. 120 px at density 2.0 gives 120 + 48 = 168; a null Ref element throws here.
        bonusRecipientWrapper.element!!.let { wrapper ->
            purchaseGiftCard.bonusRecipientWrapperClosedHeight = (wrapper.measuredHeight + (24 *
                    density.element)).toInt()
            val bonusRecipientLayoutParams = wrapper.layoutParams
            // Collapsing must follow the measurement above, since measuredHeight is read before
            // the height is forced to zero.
            bonusRecipientLayoutParams.height = 0
            wrapper.layoutParams = bonusRecipientLayoutParams
            wrapper.requestLayout()
        }
        val mgcMode = "update"
        // Any other mode leaves the purchase layout as it is.
        if (purchaseGiftCard.giftCardMode == mgcMode) {
            val purchaseStepWrapper =
                anchorView.findViewById<LinearLayout>(R.id.purchase_step_wrapper)
            val prevButton = anchorView.findViewById<ImageView>(R.id.prev_btn_to_purchase)
            val autoReloadNewFlag = anchorView.findViewById<TextView>(R.id.auto_reload_new_flag)
            val autoReloadHeadline = anchorView.findViewById<TextView>(R.id.auto_reload_headline)
            val manageAutoReload =
                anchorView.findViewById<TextView>(R.id.manage_auto_reload)
            val confirmHeadline = anchorView.findViewById<TextView>(R.id.confirm_headline)
            val switchAutoReloadOptIn =
                anchorView.findViewById<SwitchCompat>(R.id.switch_auto_reload_opt_in)
            val manageDeleteCardWrapper =
                anchorView.findViewById<LinearLayout>(R.id.manage_delete_card_wrapper)
            val manageDeleteCardDivider =
                anchorView.findViewById<FrameLayout>(R.id.manage_delete_card_divider)
            val mgcNumber = anchorView.findViewById<TextView>(R.id.manage_pin_card_number)
            val mgcWrapper = anchorView.findViewById<LinearLayout>(R.id.manage_pin_wrapper)
            val mgcDivider = anchorView.findViewById<FrameLayout>(R.id.manage_pin_divider)
            val mgcPin = anchorView.findViewById<TextView>(R.id.manage_pin)
            val confirmOrderButton =
                anchorView.findViewById<AppCompatButton>(R.id.confirm_order_button)
            val submitUpdateButton = anchorView.findViewById<AppCompatButton>(
                R.id.submit_order_button
            )
            val confirmGcRecipientWrapper =
                anchorView.findViewById<RelativeLayout>(R.id.confirm_gc_recipient_wrapper)
            val viewModel = purchaseGiftCard.viewModel
            // Loads the selected card into the view model before its number, PIN and enrollment
            // values are read below.
            viewModel.setGiftCardData(purchaseGiftCard.giftCardPosition)
            autoReloadNewFlag.visibility = View.GONE
            autoReloadHeadline.text = "Manage Gift Card"
            confirmHeadline.text = "Manage Payment Method"
            confirmOrderButton.text = "Select Payment"
            mgcNumber.text = viewModel.mGCNumber.value
            mgcPin.text = viewModel.mGCPin.value
            manageAutoReload.visibility = View.VISIBLE
            manageDeleteCardWrapper.visibility = View.VISIBLE
            manageDeleteCardDivider.visibility = View.VISIBLE
            mgcWrapper.visibility = View.VISIBLE
            mgcDivider.visibility = View.VISIBLE
            // A null enrollment value leaves the switch unchecked.
            switchAutoReloadOptIn.isChecked = viewModel.mReloadEnrolled.value ?: false
            prevButton.visibility = View.GONE
            submitUpdateButton.text = "Save Settings"
            confirmGcRecipientWrapper.visibility = View.GONE
            // Hiding the purchase step and showing the reload step makes the manage flow open on
            // the reload settings.
            purchaseStepWrapper.visibility = View.GONE
            reloadStepWrapper.element!!.let { it.visibility = View.VISIBLE }
        }
    }
}
