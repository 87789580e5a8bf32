/*
 * Returns the one navigation action from the apply-rewards screen to checkout, as an
 * ActionOnlyNavDirections with its action id and an empty argument Bundle.
 */
package com.selnonex.piada.ui.ordering.bag;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

@SuppressWarnings("unused")
public class ApplyRewardsDirections {
  private ApplyRewardsDirections() {
  }

  public static NavDirections actionApplyRewardsToCheckout() {
    return new ActionOnlyNavDirections(R.id.action_apply_rewards_to_checkout);
  }
}
