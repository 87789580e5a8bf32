/*
 * Forwards a selected list position to PurchaseGiftCard's static gift card list builder.
 */
package com.selnonex.piada.ui.wallet

internal object GiftCardListSelectHandler : (Int) -> Unit {
    override fun invoke(position: Int) {
        PurchaseGiftCard.buildGiftCardsListOnSelect(position)
    }
}
