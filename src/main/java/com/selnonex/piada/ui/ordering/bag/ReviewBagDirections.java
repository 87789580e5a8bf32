/*
 * Builds the navigation actions that leave the review-bag screen. The user-prompt, phone-number
 * and checkout actions carry no arguments and use ActionOnlyNavDirections. The item action holds a
 * BasketItem and an itemId in a private map, and both must be non-null in the constructor and in
 * the setters. Its getArguments call turns the map into a Bundle, choosing the Parcelable or
 * Serializable form for the BasketItem from the type of its class.
 */
package com.selnonex.piada.ui.ordering.bag;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;
import com.selnonex.piada.data.models.BasketItem;

import java.io.Serializable;
import java.util.HashMap;

@SuppressWarnings("unused")
public class ReviewBagDirections {
  private ReviewBagDirections() {
  }

  public static ActionReviewToItem actionReviewToItem(BasketItem basketItem, String itemId) {
    return new ActionReviewToItem(basketItem, itemId);
  }

  public static NavDirections actionReviewToUserPrompt() {
    return new ActionOnlyNavDirections(R.id.action_review_to_user_prompt);
  }

  public static NavDirections actionReviewToPhoneNumber() {
    return new ActionOnlyNavDirections(R.id.action_review_to_phone_number);
  }

  public static NavDirections actionReviewToCheckout() {
    return new ActionOnlyNavDirections(R.id.action_review_to_checkout);
  }

  public static class ActionReviewToItem implements NavDirections {
    /**
     * The map holds the BasketItem reference that was passed in and the itemId string, each under
     * its argument name.
     */
    private final HashMap arguments = new HashMap();

    private ActionReviewToItem(BasketItem basketItem, String itemId) {
      // The basketItem check runs first, so when both arguments are null the exception names
      // basketItem.
      if (basketItem == null) {
        throw new IllegalArgumentException("Argument \"basketItem\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("basketItem", basketItem);
      if (itemId == null) {
        throw new IllegalArgumentException("Argument \"itemId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("itemId", itemId);
    }

    public ActionReviewToItem setBasketItem(BasketItem basketItem) {
      if (basketItem == null) {
        throw new IllegalArgumentException("Argument \"basketItem\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("basketItem", basketItem);
      return this;
    }

    public ActionReviewToItem setItemId(String itemId) {
      if (itemId == null) {
        throw new IllegalArgumentException("Argument \"itemId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("itemId", itemId);
      return this;
    }

    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (this.arguments.containsKey("basketItem")) {
        BasketItem basketItem = (BasketItem) this.arguments.get("basketItem");
        // The test looks at the BasketItem class, not the instance, so the same branch is taken on
        // every call; when the class implements both interfaces, Parcelable wins.
        if (Parcelable.class.isAssignableFrom(BasketItem.class) || basketItem == null) {
          __result.putParcelable("basketItem", (Parcelable) Parcelable.class.cast(basketItem));
        } else if (Serializable.class.isAssignableFrom(BasketItem.class)) {
          __result.putSerializable("basketItem", (Serializable) Serializable.class.cast(basketItem));
        } else {
          // A BasketItem class that implements neither interface fails only here, when the Bundle
          // is built, and not when the action is constructed.
          throw new UnsupportedOperationException(BasketItem.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      // The itemId is added after the BasketItem, under its own key; the constructor always sets
      // it, so it is always in the Bundle.
      if (this.arguments.containsKey("itemId")) {
        String itemId = (String) this.arguments.get("itemId");
        __result.putString("itemId", itemId);
      }
      return __result;
    }

    public int getActionId() {
      return R.id.action_review_to_item;
    }

    @SuppressWarnings(value = "unchecked")
    public BasketItem getBasketItem() {
      // Returns the stored reference itself, so changes made to the returned object show up in
      // later getArguments calls and comparisons.
      return (BasketItem) this.arguments.get("basketItem");
    }

    public String getItemId() {
      return (String) this.arguments.get("itemId");
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object object) {
      if (this == object) return true;
      if (object == null || getClass() != object.getClass()) return false;

      ActionReviewToItem that = (ActionReviewToItem) object;

      // Arguments are compared in a fixed order, BasketItem first, then itemId, then action id,
      // and the first mismatch returns false.
      if (this.arguments.containsKey("basketItem") != that.arguments.containsKey("basketItem")) return false;
      // BasketItem equality uses that class's own equals, so two actions match only as far as
      // BasketItem defines it.
      if (getBasketItem() != null ? !getBasketItem().equals(that.getBasketItem()) : that.getBasketItem() != null) return false;
      if (this.arguments.containsKey("itemId") != that.arguments.containsKey("itemId")) return false;
      if (getItemId() != null ? !getItemId().equals(that.getItemId()) : that.getItemId() != null) return false;
      if (getActionId() != that.getActionId()) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Combines with multiplier 31 in the same order as equals: result = 31 * (31 * (31 +
      // hash(basketItem)) + hash(itemId)) + actionId, with 0 standing in for a null argument.
      result = 31 * result + (getBasketItem() != null ? getBasketItem().hashCode() : 0);
      result = 31 * result + (getItemId() != null ? getItemId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionReviewToItem(actionId=" + getActionId() + "){"
          + "basketItem=" + getBasketItem()
          + ", itemId=" + getItemId()
          + "}";
    }
  }
}
