/*
 * Reads a category screen's two required strings, categoryId and categoryName, out of a navigation
 * Bundle into a private map that the two getters read. An example of such a Bundle is the one that
 * MenuCategoriesDirections.ActionCategoriesToCategory builds. fromBundle is the only way to get an
 * instance, so the getters never return null.
 */
package com.selnonex.piada.ui.ordering.menu.category;

import android.os.Bundle;

import java.util.HashMap;

/**
 * A menu category screen's navigation arguments, read back from its Bundle.
 */
@SuppressWarnings("unused")
public class MenuCategoryArgs {
  private final HashMap arguments = new HashMap();

  private MenuCategoryArgs() {
  }

  /**
   * Both arguments are required and non-null; a Bundle missing either, or holding a null, throws
   * IllegalArgumentException.
   */
  public static MenuCategoryArgs fromBundle(Bundle bundle) {
    MenuCategoryArgs __result = new MenuCategoryArgs();
    bundle.setClassLoader(MenuCategoryArgs.class.getClassLoader());
    // categoryId is checked first, so a Bundle missing both keys reports categoryId.
    if (bundle.containsKey("categoryId")) {
      String categoryId;
      categoryId = bundle.getString("categoryId");
      if (categoryId == null) {
        throw new IllegalArgumentException("Argument \"categoryId\" is marked as non-null but was passed a null value.");
      }
      // Only values that passed their check reach the map, and any failure throws before the
      // instance is returned, so a caller never holds a partly filled instance.
      __result.arguments.put("categoryId", categoryId);
    } else {
      throw new IllegalArgumentException("Required argument \"categoryId\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("categoryName")) {
      String categoryName;
      categoryName = bundle.getString("categoryName");
      if (categoryName == null) {
        throw new IllegalArgumentException("Argument \"categoryName\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("categoryName", categoryName);
    } else {
      throw new IllegalArgumentException("Required argument \"categoryName\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  public String getCategoryId() {
    return (String) arguments.get("categoryId");
  }

  public String getCategoryName() {
    return (String) arguments.get("categoryName");
  }
}
