/*
 * Returns the one navigation action from the payment-method screen back to checkout, wrapping its
 * action id in ActionOnlyNavDirections with no arguments.
 */
package com.selnonex.piada.ui.ordering.bag;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

@SuppressWarnings("unused")
public class PaymentMethodDirections {
  private PaymentMethodDirections() {
  }

  public static NavDirections actionPaymentMethodToCheckout() {
    return new ActionOnlyNavDirections(R.id.action_payment_method_to_checkout);
  }
}
