/*
 * Builds the navigation actions that leave the ordering screens, each pairing a fixed R.id action
 * id with the argument Bundle that a NavController reads when it navigates. The locations and bag
 * actions carry no arguments, so they use ActionOnlyNavDirections. The menu and webview actions
 * are nested classes that keep their arguments in a private map keyed by argument name. Their
 * setters return this so calls can be chained, and each getArguments call copies the map into a
 * new Bundle. Equality and hashing cover the stored arguments and the action id, so two directions
 * built with the same values compare equal.
 */
package com.selnonex.piada.ui.ordering;

import android.os.Bundle;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

import java.util.HashMap;

@SuppressWarnings("unused")
public class OrderingDirections {
  /**
   * The private constructor leaves the static factories as the only way to use this class.
   */
  private OrderingDirections() {
  }

  public static NavDirections actionTitleToLocations() {
    return new ActionOnlyNavDirections(R.id.action_title_to_locations);
  }

  public static ActionTitleToMenu actionTitleToMenu(boolean forceQuery) {
    return new ActionTitleToMenu(forceQuery);
  }

  public static NavDirections orderingToBag() {
    return new ActionOnlyNavDirections(R.id.ordering_to_bag);
  }

  public static ActionOrderingToWebview actionOrderingToWebview(String url) {
    return new ActionOrderingToWebview(url);
  }

  public static class ActionTitleToMenu implements NavDirections {
    /**
     * The raw map stores values as Object, so each read casts back to the argument's type; the
     * constructor always puts "forceQuery", so the key is present from construction on.
     */
    private final HashMap arguments = new HashMap();

    private ActionTitleToMenu(boolean forceQuery) {
      // The primitive is autoboxed to Boolean before it goes into the map.
      this.arguments.put("forceQuery", forceQuery);
    }

    public ActionTitleToMenu setForceQuery(boolean forceQuery) {
      this.arguments.put("forceQuery", forceQuery);
      return this;
    }

    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Only keys present in the map reach the Bundle; since the constructor always sets this key,
      // the Bundle always holds a "forceQuery" boolean.
      if (this.arguments.containsKey("forceQuery")) {
        boolean forceQuery = (Boolean) this.arguments.get("forceQuery");
        __result.putBoolean("forceQuery", forceQuery);
      }
      return __result;
    }

    public int getActionId() {
      return R.id.action_title_to_menu;
    }

    public boolean getForceQuery() {
      // The cast unboxes the stored Boolean; it relies on the key having been set by the
      // constructor.
      return (boolean) this.arguments.get("forceQuery");
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object object) {
      if (this == object) return true;
      if (object == null || getClass() != object.getClass()) return false;

      ActionTitleToMenu that = (ActionTitleToMenu) object;

      // The presence of the key is compared before the value, so a value is only compared once
      // both sides hold the argument.
      if (this.arguments.containsKey("forceQuery") != that.arguments.containsKey("forceQuery")) return false;
      if (getForceQuery() != that.getForceQuery()) return false;
      if (getActionId() != that.getActionId()) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Folds the flag and the action id in with multiplier 31, so forceQuery true gives 31 + 1 =
      // 32 and then 32 * 31 + actionId.
      result = 31 * result + (getForceQuery() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionTitleToMenu(actionId=" + getActionId() + "){"
          + "forceQuery=" + getForceQuery()
          + "}";
    }
  }

  public static class ActionOrderingToWebview implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionOrderingToWebview(String url) {
      // A null url is rejected here, so getUrl and the Bundle built from the map always hold a
      // non-null string.
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
    }

    public ActionOrderingToWebview setUrl(String url) {
      // The setter repeats the constructor's null check, so the non-null rule also holds after a
      // later change.
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
      return this;
    }

    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (this.arguments.containsKey("url")) {
        String url = (String) this.arguments.get("url");
        __result.putString("url", url);
      }
      return __result;
    }

    public int getActionId() {
      return R.id.action_ordering_to_webview;
    }

    public String getUrl() {
      return (String) this.arguments.get("url");
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object object) {
      if (this == object) return true;
      if (object == null || getClass() != object.getClass()) return false;

      ActionOrderingToWebview that = (ActionOrderingToWebview) object;

      if (this.arguments.containsKey("url") != that.arguments.containsKey("url")) return false;
      // Null-aware comparison by content: two urls match when both are null or when they are equal
      // strings.
      if (getUrl() != null ? !getUrl().equals(that.getUrl()) : that.getUrl() != null) return false;
      if (getActionId() != that.getActionId()) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // A null url would add 0; otherwise the string's hash is folded in before the action id.
      result = 31 * result + (getUrl() != null ? getUrl().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionOrderingToWebview(actionId=" + getActionId() + "){"
          + "url=" + getUrl()
          + "}";
    }
  }
}
