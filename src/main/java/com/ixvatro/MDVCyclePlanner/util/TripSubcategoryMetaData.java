package com.ixvatro.MDVCyclePlanner.util;

import com.ixvatro.efa.profile.ProfileManager;

/**
 * A trip category whose checkbox sits in its parent category's settings panel (for example one
 * kind of bike or car). It shares the parent's preferences, which the parent hands over when the
 * subcategory is added. It is searched only while the user keeps it active; the settings panels
 * store that choice as the app preference "Categories.&lt;tag&gt;".
 */
public class TripSubcategoryMetaData extends TripCategoryMetaData {
  /**
   * Null until read from the stored choice or set by a settings panel.
   */
  private Boolean active = null;

  /**
   * The stored choice, and true for a subcategory the user never switched.
   */
  public boolean isActive() {
    if (active == null) {
      String stored = ProfileManager.getInstance().getAppPreference("Categories." + getTag());
      active = stored == null || Boolean.parseBoolean(stored);
    }
    return active;
  }

  /**
   * Storing the choice is left to the caller.
   */
  public void setActive(boolean active) {
    this.active = active;
  }
}
