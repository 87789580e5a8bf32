/*
 * Saves the basket the reply returns as the singleton's current basket, then hands that same
 * basket to onComplete.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

class SetDonationAmountBasketCallback(
  private val singleton: DataProviderSingleton,
  private val onComplete: (Basket) -> Unit
) : (Basket) -> Unit {
  override fun invoke(returnedBasket: Basket) {
    singleton.currentBasket = returnedBasket
    onComplete.invoke(returnedBasket)
  }
}
