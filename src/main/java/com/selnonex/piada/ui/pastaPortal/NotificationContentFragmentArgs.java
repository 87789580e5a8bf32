/*
 * Rebuilds the notification content screen's three arguments from the Bundle it was opened with
 * and returns them through typed getters. The constructor is private, so fromBundle is the only
 * way to get an instance. It checks each key in turn, stores the value in a raw HashMap under the
 * same key, and throws on the first missing or null value. Because of that, the getters only cast
 * values that fromBundle has already stored, and they never meet a missing key.
 */
package com.selnonex.piada.ui.pastaPortal;

import android.os.Bundle;

import java.util.HashMap;

/**
 * The notification content screen's navigation arguments, read back from its Bundle.
 */
@SuppressWarnings("unused")
public class NotificationContentFragmentArgs {
  private final HashMap arguments = new HashMap();

  private NotificationContentFragmentArgs() {
  }

  /**
   * All three arguments are required; title and body must not be null.
   */
  public static NotificationContentFragmentArgs fromBundle(Bundle bundle) {
    NotificationContentFragmentArgs __result = new NotificationContentFragmentArgs();
    // The Bundle is given this class's loader before any key is read, so it unparcels its contents
    // with that loader.
    bundle.setClassLoader(NotificationContentFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("title")) {
      String title;
      title = bundle.getString("title");
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("title", title);
    } else {
      throw new IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("html")) {
      boolean html;
      // html has no null check because getBoolean returns a primitive, and a key that is present
      // with a non-boolean value reads as false.
      html = bundle.getBoolean("html");
      __result.arguments.put("html", html);
    } else {
      throw new IllegalArgumentException("Required argument \"html\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("body")) {
      String body;
      body = bundle.getString("body");
      if (body == null) {
        throw new IllegalArgumentException("Argument \"body\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("body", body);
    } else {
      throw new IllegalArgumentException("Required argument \"body\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  public String getTitle() {
    return (String) arguments.get("title");
  }

  public boolean getHtml() {
    // This unboxes the stored Boolean, and fromBundle always puts one there before an instance
    // escapes.
    return (boolean) arguments.get("html");
  }

  public String getBody() {
    return (String) arguments.get("body");
  }
}
