/*
 * Passes an error message through unchanged to the wrapped onError handler.
 */
package com.selnonex.piada.data

class UpdateLoyaltyOptStatusErrorCallback(
  private val onError: (String) -> Unit
) : (String) -> Unit {
  override fun invoke(it: String) {
    onError(it)
  }
}
