/*
 * Ignores the incoming message and always reports the fixed not-logged-in text.
 */
package com.selnonex.piada.data

class UpdateLoyaltyOptStatusNotLoggedInCallback(
  private val onError: (String) -> Unit
) : (String) -> Unit {
  override fun invoke(it: String) {
    onError("You are not logged in.")
  }
}
