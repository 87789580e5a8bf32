/*
 * Returns the one navigation action from the register-continue screen to checkout, wrapping its
 * action id in ActionOnlyNavDirections with no arguments.
 */
package com.selnonex.piada.ui.ordering.bag;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

@SuppressWarnings("unused")
public class RegisterContinueDirections {
  private RegisterContinueDirections() {
  }

  public static NavDirections actionRegisterContinueToCheckout() {
    return new ActionOnlyNavDirections(R.id.action_register_continue_to_checkout);
  }
}
