/*
 * Builds the action from a category screen to an item screen with only itemId set. getArguments
 * puts that string into a new Bundle, which MenuItemArgs.fromBundle reads; it finds no basketItem
 * key and so stores null.
 */
package com.selnonex.piada.ui.ordering.menu.category;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

import java.util.HashMap;

/**
 * Actions from a menu category screen. The item screen's basketItem argument keeps its default
 * (null): a new item, not one from the bag.
 */
@SuppressWarnings("unused")
public class MenuCategoryDirections {
  private MenuCategoryDirections() {
  }

  public static ActionCategoryToItem actionCategoryToItem(String itemId) {
    return new ActionCategoryToItem(itemId);
  }

  public static class ActionCategoryToItem implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionCategoryToItem(String itemId) {
      // A null itemId is refused here, and MenuItemArgs.fromBundle would also reject a null itemId
      // on the receiving side.
      if (itemId == null) {
        throw new IllegalArgumentException("Argument \"itemId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("itemId", itemId);
    }

    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (this.arguments.containsKey("itemId")) {
        String itemId = (String) this.arguments.get("itemId");
        __result.putString("itemId", itemId);
      }
      return __result;
    }

    public int getActionId() {
      return R.id.action_category_to_item;
    }
  }
}
