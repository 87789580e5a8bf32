package com.selnonex.piada.ui.ordering.menu.categories;

import android.os.Bundle;

import java.util.HashMap;

/**
 * The menu categories screen's navigation arguments, read back from its Bundle.
 */
@SuppressWarnings("unused")
public class MenuCategoriesArgs {
  private final HashMap arguments = new HashMap();

  private MenuCategoriesArgs() {
  }

  /**
   * forceQuery has no default, so a Bundle without it throws IllegalArgumentException.
   */
  public static MenuCategoriesArgs fromBundle(Bundle bundle) {
    MenuCategoriesArgs __result = new MenuCategoriesArgs();
    bundle.setClassLoader(MenuCategoriesArgs.class.getClassLoader());
    if (bundle.containsKey("forceQuery")) {
      boolean forceQuery;
      forceQuery = bundle.getBoolean("forceQuery");
      __result.arguments.put("forceQuery", forceQuery);
    } else {
      throw new IllegalArgumentException("Required argument \"forceQuery\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  public boolean getForceQuery() {
    return (boolean) arguments.get("forceQuery");
  }
}
