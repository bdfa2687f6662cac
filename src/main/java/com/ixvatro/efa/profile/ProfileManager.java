package com.ixvatro.efa.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's stored settings and history. App preferences hold what belongs to the app as a
 * whole (category choices, list sorting, the history of chosen places, the lines selected for
 * notifications); the EFA preferences of the active EFA config hold the routing options that go
 * with trip requests. Both are SharedPreferences of the context that ContextProvider gives.
 */
public class ProfileManager {

	private static final String APP_PREFERENCES = "AppPreferences";
	private static final String EFA_PREFERENCES_PREFIX = "EfaPreferences.";
	private static final String LAST_ODVS = "LastOdvs";
	private static final String NOTIFICATION_LINES = "NotificationLines";
	/**
	 * Number of places kept in the history shown while nothing is typed.
	 */
	static final int MAX_LAST_ODVS = 10;

	private static ProfileManager instance;

	/**
	 * Set to false while the notification lines are being matched against the server's list.
	 */
	public boolean monitoredLinesSynchIsCompleted = false;

	// Lines are map keys here, which plain Gson would turn into their toString.
	private final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();

	public static synchronized ProfileManager getInstance() {
		if (instance == null) {
			instance = new ProfileManager();
		}
		return instance;
	}

	private Context getContext() {
		return ContextProvider.getInstance().getContext();
	}

	/**
	 * The key of the EFA config in use. All configs of the app talk to the same servers, so the
	 * first one registered serves.
	 */
	public String getActiveEfaKey() {
		return AppConfig.getInstance().EfaConfigs.keySet().iterator().next();
	}

	public SharedPreferences getAppPreferences() {
		return getContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The stored string, or null when there is none.
	 */
	public String getAppPreference(String key) {
		return getAppPreferences().getString(key, null);
	}

	public String getAppPreference(String key, String defaultValue) {
		return getAppPreferences().getString(key, defaultValue);
	}

	public boolean hasAppPreference(String key) {
		return getAppPreferences().contains(key);
	}

	public void setAppPreference(String key, String value) {
		getAppPreferences().edit().putString(key, value).commit();
	}

	public void removeAppPreference(String key) {
		getAppPreferences().edit().remove(key).commit();
	}

	/**
	 * The routing options of the active EFA config.
	 */
	public SharedPreferences getCurrentEfaPrefs() {
		return getContext().getSharedPreferences(EFA_PREFERENCES_PREFIX + getActiveEfaKey(), Context.MODE_PRIVATE);
	}

	/**
	 * The same store as {@link #getCurrentEfaPrefs()}.
	 */
	public SharedPreferences getEfaPreferences() {
		return getCurrentEfaPrefs();
	}

	public void setEfaPreference(String key, String value) {
		getEfaPreferences().edit().putString(key, value).commit();
	}

	/**
	 * Text for the settings button naming the options that differ from the defaults; "" when none
	 * do.
	 */
	public String getChangedSettingsText() {
		return AppConfig.getInstance().getCustomChangedSettingsText(getContext());
	}

	/**
	 * The places chosen last, newest first (icons are not kept).
	 */
	public ArrayList<Odv> getLastOdvs() {
		String json = getAppPreference(LAST_ODVS);
		if (json == null) {
			return new ArrayList<Odv>();
		}
		Type type = new TypeToken<ArrayList<Odv>>() {
		}.getType();
		return gson.fromJson(json, type);
	}

	/**
	 * Puts a chosen place at the head of the history. A place chosen before moves up instead of
	 * appearing twice, and the oldest entries fall out beyond {@link #MAX_LAST_ODVS}.
	 */
	public void updateLastOdv(Odv odv) {
		ArrayList<Odv> lastOdvs = getLastOdvs();
		lastOdvs.remove(odv);
		lastOdvs.add(0, odv);
		while (lastOdvs.size() > MAX_LAST_ODVS) {
			lastOdvs.remove(lastOdvs.size() - 1);
		}
		setAppPreference(LAST_ODVS, gson.toJson(lastOdvs));
	}

	/**
	 * The lines the user follows for notifications, each with whether the server monitors it;
	 * null when none were ever stored. The map is a copy; store changes with
	 * {@link #updateNotificationLines}.
	 */
	public HashMap<Line, Boolean> getNotificationLines() {
		String json = getAppPreference(NOTIFICATION_LINES);
		if (json == null) {
			return null;
		}
		Type type = new TypeToken<HashMap<Line, Boolean>>() {
		}.getType();
		return gson.fromJson(json, type);
	}

	public void updateNotificationLines(HashMap<Line, Boolean> notificationLines) {
		setAppPreference(NOTIFICATION_LINES, gson.toJson(notificationLines));
		monitoredLinesSynchIsCompleted = true;
	}
}
