/*
 * Submit click callback that resets the card form wrapper to its stored base height, then sends
 * either an auto-reload update or a new purchase depending on the dialog's mode.
 */
package com.selnonex.piada.ui.wallet

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.selnonex.piada.R

internal class SubmitClickHandler(
    private val anchorView: View,
    private val purchaseGiftCard: PurchaseGiftCard
) : (View) -> Unit {
    override fun invoke(clickedView: View) {
        val ccFormWrapper = anchorView.findViewById<LinearLayout>(R.id.cc_form_wrapper)
        val layoutParams: ViewGroup.LayoutParams = ccFormWrapper.layoutParams
        layoutParams.height = purchaseGiftCard.ccFormWrapperHeight
        // Resetting the error-adjusted height to the base value keeps both stored heights in step
        // before submission.
        purchaseGiftCard.ccFormWrapperHeightWithErrors = purchaseGiftCard.ccFormWrapperHeight
        anchorView.requestLayout()
        if (purchaseGiftCard.giftCardMode == "update") {
            purchaseGiftCard.submitUpdateAutoReload(anchorView)
        } else {
            purchaseGiftCard.submitPurchase(anchorView)
        }
    }
}
