/*
 * Returns the one navigation action from the phone-number-continue screen to checkout, wrapping
 * its action id in an argument-free ActionOnlyNavDirections.
 */
package com.selnonex.piada.ui.ordering.bag;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

@SuppressWarnings("unused")
public class PhoneNumberContinueDirections {
  private PhoneNumberContinueDirections() {
  }

  public static NavDirections actionPhoneNumberContinueToCheckout() {
    return new ActionOnlyNavDirections(R.id.action_phone_number_continue_to_checkout);
  }
}
