/*
 * Handles a basket reply by storing the constructor's basket as the singleton's current basket and
 * passing that basket on.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

class SetTimeWantedBasketCallback(
  private val singleton: DataProviderSingleton,
  private val basket: Basket,
  private val onComplete: (Basket) -> Unit
) : (Basket) -> Unit {
  override fun invoke(returnedBasket: Basket) {
    singleton.currentBasket = basket
    onComplete.invoke(basket)
  }
}
