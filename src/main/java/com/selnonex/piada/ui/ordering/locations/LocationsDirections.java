/*
 * Builds the single action from the locations screen, carrying forceQuery as its one argument. A
 * NavController takes the returned NavDirections, uses getActionId to pick the action and
 * getArguments for the destination's Bundle.
 */
package com.selnonex.piada.ui.ordering.locations;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.selnonex.piada.R;

import java.util.HashMap;

/**
 * Actions from the locations screen (also used by the restaurant info dialog shown over it).
 */
@SuppressWarnings("unused")
public class LocationsDirections {
  private LocationsDirections() {
  }

  public static ActionLocationToMenu actionLocationToMenu(boolean forceQuery) {
    return new ActionLocationToMenu(forceQuery);
  }

  public static class ActionLocationToMenu implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionLocationToMenu(boolean forceQuery) {
      this.arguments.put("forceQuery", forceQuery);
    }

    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor always stores forceQuery, so this branch always runs and every Bundle
      // carries the boolean.
      if (this.arguments.containsKey("forceQuery")) {
        boolean forceQuery = (Boolean) this.arguments.get("forceQuery");
        __result.putBoolean("forceQuery", forceQuery);
      }
      return __result;
    }

    public int getActionId() {
      return R.id.action_location_to_menu;
    }
  }
}
