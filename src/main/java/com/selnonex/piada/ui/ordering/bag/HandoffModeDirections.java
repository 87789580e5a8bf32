/*
 * Returns the one navigation action from the handoff-mode screen back to checkout, wrapping its
 * action id in ActionOnlyNavDirections with no arguments.
 */
package com.selnonex.piada.ui.ordering.bag;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

@SuppressWarnings("unused")
public class HandoffModeDirections {
  private HandoffModeDirections() {
  }

  public static NavDirections actionHandoffModeToCheckout() {
    return new ActionOnlyNavDirections(R.id.action_handoff_mode_to_checkout);
  }
}
