/*
 * Ignores the returned user and reports the opt-in choice captured at construction to onComplete.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.User

class UpdateLoyaltyOptStatusUserCallback(
  private val onComplete: (Boolean) -> Unit,
  private val optedInToNew: Boolean
) : (User) -> Unit {
  override fun invoke(it: User) {
    onComplete(optedInToNew)
  }
}
