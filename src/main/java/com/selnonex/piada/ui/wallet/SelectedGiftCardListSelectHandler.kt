/*
 * Forwards a selected list position to PurchaseGiftCard's static selected-card list builder.
 */
package com.selnonex.piada.ui.wallet

internal object SelectedGiftCardListSelectHandler : (Int) -> Unit {
    override fun invoke(position: Int) {
        PurchaseGiftCard.buildSelectedGiftCardListOnSelect(position)
    }
}
