/*
 * Returns the three argument-free navigation actions out of the user-prompt screen, one each for
 * guest, login and register. Each factory call wraps its action id in a new
 * ActionOnlyNavDirections, and the empty argument Bundle means the destination receives no values
 * from here.
 */
package com.selnonex.piada.ui.ordering.bag;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

@SuppressWarnings("unused")
public class UserPromptDirections {
  private UserPromptDirections() {
  }

  public static NavDirections actionUserPromptToGuest() {
    return new ActionOnlyNavDirections(R.id.action_user_prompt_to_guest);
  }

  public static NavDirections actionUserPromptToLogin() {
    return new ActionOnlyNavDirections(R.id.action_user_prompt_to_login);
  }

  public static NavDirections actionUserPromptToRegister() {
    return new ActionOnlyNavDirections(R.id.action_user_prompt_to_register);
  }
}
