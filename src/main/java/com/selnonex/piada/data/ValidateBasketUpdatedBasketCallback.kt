/*
 * Stores the validated basket as the singleton's current basket, then reports that current basket,
 * read back from the singleton, to onComplete.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.Basket

class ValidateBasketUpdatedBasketCallback(
  private val singleton: DataProviderSingleton,
  private val onComplete: (Basket?) -> Unit
) : (Basket) -> Unit {
  override fun invoke(returnedBasket: Basket) {
    singleton.currentBasket = returnedBasket
    onComplete.invoke(singleton.currentBasket)
  }
}
