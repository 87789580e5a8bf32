/*
 * Returns the argument-free navigation actions that lead from checkout to apply-rewards, payment
 * method, handoff mode and confirmation. Each factory call wraps its fixed action id in a new
 * ActionOnlyNavDirections, so the caller only has to pick the destination.
 */
package com.selnonex.piada.ui.ordering.bag;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

@SuppressWarnings("unused")
public class CheckoutDirections {
  private CheckoutDirections() {
  }

  public static NavDirections actionCheckoutToApplyRewards() {
    return new ActionOnlyNavDirections(R.id.action_checkout_to_apply_rewards);
  }

  public static NavDirections actionCheckoutToPaymentMethod() {
    return new ActionOnlyNavDirections(R.id.action_checkout_to_payment_method);
  }

  public static NavDirections actionCheckoutToHandoffMode() {
    return new ActionOnlyNavDirections(R.id.action_checkout_to_handoff_mode);
  }

  public static NavDirections actionCheckoutToConfirmation() {
    return new ActionOnlyNavDirections(R.id.action_checkout_to_confirmation);
  }
}
