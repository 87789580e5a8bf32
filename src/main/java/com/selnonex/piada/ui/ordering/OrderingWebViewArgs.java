/*
 * Reads the web view screen's one required argument, url, out of a navigation Bundle into a
 * private map, and getUrl hands it back. fromBundle is the only way to get an instance, so an
 * instance always holds a non-null url.
 */
package com.selnonex.piada.ui.ordering;

import android.os.Bundle;

import java.util.HashMap;

/**
 * The web view screen's navigation arguments, read back from its Bundle.
 */
@SuppressWarnings("unused")
public class OrderingWebViewArgs {
  private final HashMap arguments = new HashMap();

  private OrderingWebViewArgs() {
  }

  public static OrderingWebViewArgs fromBundle(Bundle bundle) {
    OrderingWebViewArgs __result = new OrderingWebViewArgs();
    bundle.setClassLoader(OrderingWebViewArgs.class.getClassLoader());
    if (bundle.containsKey("url")) {
      String url;
      url = bundle.getString("url");
      // A key that is present but holds null is refused just like a missing key, each with its own
      // message.
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("url", url);
    } else {
      throw new IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  public String getUrl() {
    return (String) arguments.get("url");
  }
}
