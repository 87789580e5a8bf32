/*
 * Turns a loyalty opt-in choice into a settings update: for a logged-in user it writes the
 * inverted auto_redeem_reward flag and submits the settings through the singleton.
 */
package com.selnonex.piada.data

import com.selnonex.piada.data.models.User

class UpdateLoyaltyOptStatusCallback(
  private val optedInToNew: Boolean,
  private val singleton: DataProviderSingleton,
  private val onError: (String) -> Unit,
  private val onComplete: (Boolean) -> Unit
) : (User?) -> Unit {
  override fun invoke(user: User?) {
    // A null user stops here with an error, and no settings request is sent.
    if (user != null) {
      // assemble existing settings
      val currentLoyaltySettings = user.settings ?: hashMapOf()

      // mutate the auto_redeem_reward field
      currentLoyaltySettings["auto_redeem_reward"] = !optedInToNew

      // For example, optedInToNew false sets auto_redeem_reward true and adds the opted-in
      // timestamp field, while true only sets the flag false.
      if (!optedInToNew) {
        currentLoyaltySettings["auto_redeem_reward_opted_in_at"] = "now"
      }

      // submit change to server
      singleton.updateUserSettings(
        currentLoyaltySettings,
        UpdateLoyaltyOptStatusUserCallback(onComplete, optedInToNew),
        UpdateLoyaltyOptStatusErrorCallback(onError)
      )
    } else {
      onError("You are not logged in.")
    }
  }
}
