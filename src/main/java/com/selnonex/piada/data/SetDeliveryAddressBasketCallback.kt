/*
 * Handles a basket reply by saving the basket given at construction as the current basket, then
 * passing it on.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

class SetDeliveryAddressBasketCallback(
  private val singleton: DataProviderSingleton,
  private val basket: Basket,
  private val onComplete: (Basket) -> Unit
) : (Basket) -> Unit {
  override fun invoke(returnedBasket: Basket) {
    singleton.currentBasket = basket
    onComplete.invoke(basket)
  }
}
