/*
 * Configures one trip category: its tag, label, a SharedPreferences file named after the tag,
 * settings, subcategories and UI hooks. getPersistentTripParameters merges general and category
 * preferences into request parameters, skipping blacklisted keys. setTripContainer builds a
 * TripHelper whose listener feeds trips and messages into a TripListContainerView, so efaConfig,
 * ignorePersistentParameters and useViaSequence must be set before it is called. The object
 * listens to its own category preferences and copies "carType" into the individualization
 * attributes of its own and its subcategories' trip view builders.
 */
package com.ixvatro.MDVCyclePlanner.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.ui.TripListContainerView;
import com.ixvatro.MDVCyclePlanner.util.settings.AbstractTripCategorySettings;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of one trip category.
 */
public class TripCategoryMetaData implements SharedPreferences.OnSharedPreferenceChangeListener {
  private Context context; // for trip listener
  private String tag; // identifier
  private String label; // display label in UI
  private String homeRegionTag = "";
  private boolean isITTripContainer = false;
  private TripView.TripViewIndivilualizationBuilder tripDescriptionBuilder = null;
  /**
   * Keys listed here are never copied into getPersistentTripParameters, whether they come from
   * general or category preferences.
   */
  private final List<String> parameterKeyBlackList = new ArrayList<String>(); // for trip requests
  private ArrayList<AbstractTripCategorySettings> tripCategorySettings = null;
  private List<TripSubcategoryMetaData> subCategories;
  private AppCompatCheckBox checkBox;
  private TripListContainerView tripContainerView;
  private AppConfig.EfaConfig efaConfig;
  private boolean ignorePersistentParameters = false;
  private boolean useViaSequence;

  /**
   * Shared by reference with subcategories and settings; null when built without a context or tag,
   * and then no category parameters are produced.
   */
  protected SharedPreferences categoryPrefs = null;
  /**
   * Only set through setGeneralPrefs; while null, no general entries are added.
   */
  protected SharedPreferences generalPrefs = null;
  /**
   * Stays -1 until setUseViaSequence supplies a value.
   */
  private int defaultViaMot = -1;

  /**
   * Maps a mot value to the string written as line name into every partial trip of that mot.
   */
  private final HashMap<Integer, String> customizedLineMotIcons = new HashMap<>();
  /**
   * A no-op listener that is used until setTripContainer or setTripListener replaces it.
   */
  private TripHelper.TripListenerListener tripListener =
      new TripHelper.TripListenerListener() {
        @Override
        public void onNewTrip(Trip trip) {}

        @Override
        public void onTripError(int errorCode) {}

        @Override
        public void onTripRequestFinished(int numTripsReceived) {}
      };
  private TripHelper tripHelper;
  private boolean usePrefsOfAllOtherCategories = false;

  public TripCategoryMetaData() {}

  public TripCategoryMetaData(Context context, String tag) {
    super();
    this.context = context;
    this.tag = tag;

    if (context != null && tag != null) {
      categoryPrefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
      categoryPrefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  public void addBlackListParameterKeys(String... parameterBlackList) {
    if (parameterBlackList != null) {
      this.parameterKeyBlackList.addAll(Arrays.asList(parameterBlackList));
    }
  }

  public void addNewMotCustomization(int mot, String motIcon) {
    customizedLineMotIcons.put(mot, motIcon);
  }

  /**
   * Hands the new subcategory this category's prefs, then reapplies "carType" so its builder is
   * filled at once.
   */
  public void addSubCategory(TripSubcategoryMetaData tsmd) {
    if (subCategories == null) {
      subCategories = new ArrayList<TripSubcategoryMetaData>();
    }
    tsmd.categoryPrefs = this.categoryPrefs;
    subCategories.add(tsmd);
    updateTripDescriptionBuilderAttributes();
  }

  public int getDefaultViaMot() {
    return defaultViaMot;
  }

  public AppConfig.EfaConfig getEfaConfig() {
    return efaConfig;
  }

  public SharedPreferences getGeneralPrefs() {
    return generalPrefs;
  }

  public String getHomeRegionTag() {
    return homeRegionTag;
  }

  public String getLabel() {
    return label;
  }

  public List<String> getParameterKeyBlackList() {
    return parameterKeyBlackList;
  }

  /**
   * Example: general {a=1, b=2}, blacklist [b], category {carType=x, c=3}, settings present,
   * Settings_UseIncludedMeans true gives {a=1, itOptionsActive=1, ptOptionsActive=1,
   * imparedOptionsActive=1, includedMeans=checkbox, c=3}. Returns null when both parts are
   * skipped.
   */
  public HashMap<String, String> getPersistentTripParameters() {
    HashMap<String, String> retParams = null;
    if (generalPrefs != null) {
      // default parameter
      retParams = new HashMap<>();
      // add parameter of the persistent configuration
      Map<String, ?> genEntries = generalPrefs.getAll();
      for (String key : genEntries.keySet()) {
        String value = genEntries.get(key).toString();
        if (!parameterKeyBlackList.contains(key)) {
          retParams.put(key, value);
        }
      }
    }
    // Category entries are used only for a category with settings or for a subcategory.
    if (categoryPrefs != null
        && ((tripCategorySettings != null && tripCategorySettings.size() > 0)
            || (this instanceof TripSubcategoryMetaData))) {
      if (retParams == null) {
        retParams = new HashMap<>();
      }
      // These fixed flags go in before the category entries, so a category pref with the same key
      // overwrites them.
      retParams.put("itOptionsActive", "1");
      retParams.put("ptOptionsActive", "1");
      retParams.put("imparedOptionsActive", "1");
      if (AppConfig.getInstance().Settings_UseIncludedMeans)
        retParams.put("includedMeans", "checkbox");
      else retParams.put("excludedMeans", "checkbox");

      Map<String, Object> catEntries = new HashMap<>();
      // The other categories come from the global "TripCategories" list; their entries are merged
      // first and this category's own entries last, so its values win on equal keys.
      if (usePrefsOfAllOtherCategories) {
        List<TripCategoryMetaData> tripCategories =
            (List<TripCategoryMetaData>)
                GlobalDataManager.getInstance().getGlobalValue("TripCategories");
        for (TripCategoryMetaData tripCategory : tripCategories) {
          if (tripCategory != this) catEntries.putAll(tripCategory.categoryPrefs.getAll());
        }
      }
      catEntries.putAll(categoryPrefs.getAll());
      for (String key : catEntries.keySet()) {
        String value = catEntries.get(key).toString();
        // carType feeds the trip view builders instead of the request.
        if (key.equals("carType")
            || parameterKeyBlackList.contains(key)) { // skip the carType preferences
          continue;
        }
        retParams.put(key, value);
      }
    }
    return retParams;
  }

  public List<TripSubcategoryMetaData> getSubCategories() {
    return subCategories;
  }

  public String getTag() {
    return tag;
  }

  public AppCompatCheckBox getCheckBox() {
    return checkBox;
  }

  public ArrayList<AbstractTripCategorySettings> getTripCategorySettings() {
    return tripCategorySettings;
  }

  public TripListContainerView getTripContainer() {
    return tripContainerView;
  }

  public TripHelper getTripHelper() {
    return tripHelper;
  }

  public TripHelper.TripListenerListener getTripListener() {
    return tripListener;
  }

  public TripView.TripViewIndivilualizationBuilder getTripViewIndivilualizationBuilder() {
    return tripDescriptionBuilder;
  }

  public boolean isIgnorePersistentParameters() {
    return ignorePersistentParameters;
  }

  public boolean isITTripContainer() {
    return isITTripContainer;
  }

  public boolean isUsePrefsOfAllOtherCategories() {
    return usePrefsOfAllOtherCategories;
  }

  public boolean isUseViaSequence() {
    return useViaSequence;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    updateTripDescriptionBuilderAttributes(preferences, key);
  }

  public void setEfaConfig(AppConfig.EfaConfig efaConfig) {
    this.efaConfig = efaConfig;
  }

  public void setGeneralPrefs(SharedPreferences generalPrefs) {
    this.generalPrefs = generalPrefs;
  }

  public void setHomeRegionTag(String homeRegionTag) {
    this.homeRegionTag = homeRegionTag;
  }

  public void setIgnorePersistentParameters(boolean ignorePersistentParameters) {
    this.ignorePersistentParameters = ignorePersistentParameters;
  }

  public void setITTripContainer(boolean isITTripContainer) {
    this.isITTripContainer = isITTripContainer;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Unlike addSubCategory, this does not refresh the builders' carType attribute.
   */
  public void setSubCategories(List<TripSubcategoryMetaData> subCategories) {
    for (TripSubcategoryMetaData tsmd : subCategories) {
      tsmd.categoryPrefs = this.categoryPrefs;
    }
    this.subCategories = subCategories;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setCheckBox(AppCompatCheckBox checkBox) {
    this.checkBox = checkBox;
  }

  public void setTripCategorySettings(
      ArrayList<AbstractTripCategorySettings> tripCategorySettings) {
    // Each setting reads and writes this category's preferences file.
    for (AbstractTripCategorySettings settings : tripCategorySettings) {
      settings.setCategoryPreferences(this.categoryPrefs);
    }
    this.tripCategorySettings = tripCategorySettings;
  }

  /**
   * Reads efaConfig, ignorePersistentParameters and useViaSequence at this moment; later changes
   * are not passed to the created TripHelper. A null container keeps the previous listener and
   * helper.
   */
  public void setTripContainer(TripListContainerView tripContainerView) {
    this.tripContainerView = tripContainerView;
    if (tripContainerView != null) {
      this.tripListener =
          new TripHelper.TripListenerListener() {
            @Override
            public void onNewTrip(Trip trip) {
              trip.setTag(tag);
              // customized line/mot icon
              for (PartialTrip partialTrip : trip.getPartialTrips()) {
                // A configured entry for the partial trip's mot replaces its line name.
                if (customizedLineMotIcons.containsKey(partialTrip.getMot()))
                  partialTrip.setLineName(customizedLineMotIcons.get(partialTrip.getMot()));
              }
              tripContainerView.hidePleaseWait();
              tripContainerView.addTrip(trip, isITTripContainer);
            }

            @Override
            public void onTripError(int errorCode) {
              tripContainerView.hidePleaseWait();
              // An empty container shows the localized header from resources; otherwise "Error
              // <code>" is appended under the trips already shown.
              if (tripContainerView.isEmpty()) {
                tripContainerView.addMessage(
                    tripContainerView.getContext().getString(R.string.error_no_trips_header));
              } else {
                tripContainerView.addMessage("Error " + errorCode); // non-localized
              }
            }

            @Override
            public void onTripRequestFinished(int numTripsReceived) {
              tripContainerView.hidePleaseWait();

              // show "no trips found" message
              if (tripContainerView.isEmpty()) {
                // localized error message for no trips received
                tripContainerView.addMessage(I18n.get("Error_NoTrips.Header"));
              }
            }
          };
      this.tripHelper = new TripHelper(tripContainerView.getContext(), efaConfig, tripListener);
      this.tripHelper.setIgnorePersistentParameters(ignorePersistentParameters);
      // Companion via calculation is on exactly when the via sequence is off.
      this.tripHelper.setUseCompanionViaCalculationParameters(!useViaSequence);
    }
  }

  /**
   * A TripHelper that already exists keeps the listener it was built with.
   */
  public void setTripListener(TripHelper.TripListenerListener tripListener) {
    this.tripListener = tripListener;
  }

  public void setTripViewIndivilualizationBuilder(
      TripView.TripViewIndivilualizationBuilder tripDescriptionBuilder) {
    this.tripDescriptionBuilder = tripDescriptionBuilder;
    updateTripDescriptionBuilderAttributes();
  }

  public void setUsePrefsOfAllOtherCategories(boolean usePrefsOfAllOtherCategories) {
    this.usePrefsOfAllOtherCategories = usePrefsOfAllOtherCategories;
  }

  public void setUseViaSequence(boolean useViaSequence, int defaultViaMot) {
    this.useViaSequence = useViaSequence;
    this.defaultViaMot = defaultViaMot;
  }

  /**
   * Replays every stored key, though only "carType" has any effect.
   */
  private void updateTripDescriptionBuilderAttributes() {
    if (this.categoryPrefs != null)
      for (String att : this.categoryPrefs.getAll().keySet()) {
        updateTripDescriptionBuilderAttributes(this.categoryPrefs, att);
      }
  }

  private void updateTripDescriptionBuilderAttributes(SharedPreferences preferences, String key) {
    // Writes the current carType, or null if it is not set, into each builder whose attribute map
    // exists.
    if ("carType".equals(key)) {
      if (this.getTripViewIndivilualizationBuilder() != null
          && this.getTripViewIndivilualizationBuilder().getIndividualizationAttributes() != null) {
        this.getTripViewIndivilualizationBuilder()
            .getIndividualizationAttributes()
            .put(key, preferences.getString(key, null));
      }
      if (this.getSubCategories() != null) {
        for (TripSubcategoryMetaData tsm : this.getSubCategories()) {
          if (tsm.getTripViewIndivilualizationBuilder() != null
              && tsm.getTripViewIndivilualizationBuilder().getIndividualizationAttributes()
                  != null) {
            tsm.getTripViewIndivilualizationBuilder()
                .getIndividualizationAttributes()
                .put(key, preferences.getString(key, null));
          }
        }
      }
    }
  }
}
