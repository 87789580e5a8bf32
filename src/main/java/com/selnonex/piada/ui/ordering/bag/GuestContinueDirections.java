/*
 * Returns the one navigation action from the guest-continue screen to checkout, wrapping its
 * action id in ActionOnlyNavDirections with no arguments.
 */
package com.selnonex.piada.ui.ordering.bag;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

@SuppressWarnings("unused")
public class GuestContinueDirections {
  private GuestContinueDirections() {
  }

  public static NavDirections actionGuestContinueToCheckout() {
    return new ActionOnlyNavDirections(R.id.action_guest_continue_to_checkout);
  }
}
