/*
 * Returns the two argument-free navigation actions out of the login-continue screen, one to the
 * phone-number step and one to checkout. Each factory call wraps its action id in a new
 * ActionOnlyNavDirections.
 */
package com.selnonex.piada.ui.ordering.bag;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

@SuppressWarnings("unused")
public class LoginContinueDirections {
  private LoginContinueDirections() {
  }

  public static NavDirections actionLoginContinueToPhoneNumber() {
    return new ActionOnlyNavDirections(R.id.action_login_continue_to_phone_number);
  }

  public static NavDirections actionLoginContinueToCheckout() {
    return new ActionOnlyNavDirections(R.id.action_login_continue_to_checkout);
  }
}
