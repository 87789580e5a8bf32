/*
 * Copies the location of the basket given at construction onto the returned basket, then passes
 * the returned basket on.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

class SetInitialBasketHandoffCallback(
  private val basket: Basket, private val onComplete: (Basket) -> Unit
) : (Basket) -> Unit {
  override fun invoke(returnedBasket: Basket) {
    returnedBasket.location = basket.location
    onComplete.invoke(returnedBasket)
  }
}
