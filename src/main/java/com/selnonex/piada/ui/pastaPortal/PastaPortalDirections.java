/*
 * Builds the navigation action that leads from the pasta portal to the notification content
 * screen, carrying a title, an html flag and a body. The factory checks the two strings as it
 * builds the action. A NavController that takes the action gets its destination from getActionId
 * and its arguments from getArguments. The Bundle uses the same three keys that
 * NotificationContentFragmentArgs.fromBundle reads back.
 */
package com.selnonex.piada.ui.pastaPortal;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

import java.util.HashMap;

/**
 * Actions from the pasta portal screen (its notifications page navigates with the portal's
 * controller).
 */
@SuppressWarnings("unused")
public class PastaPortalDirections {
  private PastaPortalDirections() {
  }

  /**
   * title and body are required. A null in either throws IllegalArgumentException.
   */
  public static ActionPastaPortalToNotificationContent actionPastaPortalToNotificationContent(String title, boolean html, String body) {
    return new ActionPastaPortalToNotificationContent(title, html, body);
  }

  public static class ActionPastaPortalToNotificationContent implements NavDirections {
    /**
     * Raw map holding the three values under their Bundle keys; the constructor always fills all
     * three, so each containsKey check in getArguments passes.
     */
    private final HashMap arguments = new HashMap();

    private ActionPastaPortalToNotificationContent(String title, boolean html, String body) {
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      // title is stored before body is checked, but a null body still throws out of the
      // constructor, so no half-filled action is ever returned.
      this.arguments.put("title", title);
      this.arguments.put("html", html);
      if (body == null) {
        throw new IllegalArgumentException("Argument \"body\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("body", body);
    }

    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (this.arguments.containsKey("title")) {
        String title = (String) this.arguments.get("title");
        __result.putString("title", title);
      }
      if (this.arguments.containsKey("html")) {
        boolean html = (Boolean) this.arguments.get("html");
        __result.putBoolean("html", html);
      }
      if (this.arguments.containsKey("body")) {
        String body = (String) this.arguments.get("body");
        __result.putString("body", body);
      }
      return __result;
    }

    public int getActionId() {
      return R.id.action_pasta_portal_to_notification_content;
    }
  }
}
