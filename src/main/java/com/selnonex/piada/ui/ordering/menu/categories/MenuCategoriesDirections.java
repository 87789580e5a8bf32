/*
 * Builds the action from the menu categories screen to one category. Both strings are checked for
 * null up front, so a bad call fails where it is made rather than when the destination reads its
 * arguments. getArguments copies the two values into a Bundle under the keys that
 * MenuCategoryArgs.fromBundle requires, and getActionId names the action for the NavController.
 */
package com.selnonex.piada.ui.ordering.menu.categories;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

import java.util.HashMap;

/**
 * Actions from the menu categories screen.
 */
@SuppressWarnings("unused")
public class MenuCategoriesDirections {
  private MenuCategoriesDirections() {
  }

  /**
   * Both arguments are required. A null in either throws IllegalArgumentException.
   */
  public static ActionCategoriesToCategory actionCategoriesToCategory(String categoryId, String categoryName) {
    return new ActionCategoriesToCategory(categoryId, categoryName);
  }

  public static class ActionCategoriesToCategory implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionCategoriesToCategory(String categoryId, String categoryName) {
      // categoryId is checked before categoryName, so when both are null the message names
      // categoryId.
      if (categoryId == null) {
        throw new IllegalArgumentException("Argument \"categoryId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("categoryId", categoryId);
      if (categoryName == null) {
        throw new IllegalArgumentException("Argument \"categoryName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("categoryName", categoryName);
    }

    public Bundle getArguments() {
      // Each call builds a new Bundle, so changes made to it don't reach the stored arguments.
      Bundle __result = new Bundle();
      if (this.arguments.containsKey("categoryId")) {
        String categoryId = (String) this.arguments.get("categoryId");
        __result.putString("categoryId", categoryId);
      }
      if (this.arguments.containsKey("categoryName")) {
        String categoryName = (String) this.arguments.get("categoryName");
        __result.putString("categoryName", categoryName);
      }
      return __result;
    }

    public int getActionId() {
      return R.id.action_categories_to_category;
    }
  }
}
