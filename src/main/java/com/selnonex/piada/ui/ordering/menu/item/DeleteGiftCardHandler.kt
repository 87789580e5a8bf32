/*
 * Runs after a gift card delete call: it removes the card matching cardNumber from the model's
 * gift card list and from its billing accounts, then reports true to onComplete whatever Boolean
 * arrived.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.GiftCard

internal class DeleteGiftCardHandler(
    private val giftCards: List<GiftCard>,
    private val model: BagViewModel,
    private val onComplete: (Boolean) -> Unit,
    private val cardNumber: String
) : (Boolean?) -> Unit {
    override fun invoke(basket: Boolean?) {
        model.mGiftCards.value = giftCards.filter { card -> card.card_number != cardNumber}.toMutableList()
        model.mBasketBillingAccounts.value?.let { items ->
            if (items.size > 0) {
                val filterAccounts = items.filter { billing -> billing.giftCardNumber() != cardNumber }
                model.mBasketBillingAccounts.postValue(filterAccounts.toMutableList())
            }
        }
        onComplete(true)
    }
}
