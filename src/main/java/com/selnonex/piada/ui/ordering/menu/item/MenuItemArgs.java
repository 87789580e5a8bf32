/*
 * Reads the item screen's arguments from a navigation Bundle into a private map. itemId must be
 * present and non-null, while basketItem is optional. The two getters read that map, so getItemId
 * never returns null once fromBundle has succeeded.
 */
package com.selnonex.piada.ui.ordering.menu.item;

import android.os.Bundle;
import android.os.Parcelable;

import com.selnonex.piada.data.models.BasketItem;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The item screen's navigation arguments, read back from its Bundle. basketItem is set only when
 * the item is edited from the bag; otherwise it is null.
 */
@SuppressWarnings("unused")
public class MenuItemArgs {
  private final HashMap arguments = new HashMap();

  private MenuItemArgs() {
  }

  public static MenuItemArgs fromBundle(Bundle bundle) {
    MenuItemArgs __result = new MenuItemArgs();
    bundle.setClassLoader(MenuItemArgs.class.getClassLoader());
    if (bundle.containsKey("itemId")) {
      String itemId;
      itemId = bundle.getString("itemId");
      if (itemId == null) {
        throw new IllegalArgumentException("Argument \"itemId\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("itemId", itemId);
    } else {
      throw new IllegalArgumentException("Required argument \"itemId\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("basketItem")) {
      BasketItem basketItem;
      // The test looks at the BasketItem class, not the value, so it passes or fails the same way
      // on every call. A basketItem key that holds null still yields null through the cast.
      if (Parcelable.class.isAssignableFrom(BasketItem.class) || Serializable.class.isAssignableFrom(BasketItem.class)) {
        basketItem = (BasketItem) bundle.get("basketItem");
      } else {
        throw new UnsupportedOperationException(BasketItem.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      __result.arguments.put("basketItem", basketItem);
    } else {
      __result.arguments.put("basketItem", null);
    }
    return __result;
  }

  public String getItemId() {
    return (String) arguments.get("itemId");
  }

  public BasketItem getBasketItem() {
    return (BasketItem) arguments.get("basketItem");
  }
}
