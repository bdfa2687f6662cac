/*
 * Holds one trip category's preferences and its settings view, and lets a caller take a snapshot
 * of the preferences and later roll back to it. setCategoryPreferences must be called before
 * shelvePreferences or restoreShelvedPreferences. shelvePreferences keeps the map returned by
 * getAll(), restoreShelvedPreferences empties the store and writes that map back, and
 * clearShelvedPreferences drops the map so a later restore does nothing. Subclasses inflate their
 * own layout into settingsLayout.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import java.util.Map;

public abstract class AbstractTripCategorySettings
{
	private Context							context					= null;
	/**
	 * Snapshot taken by shelvePreferences; null means there is nothing to restore.
	 */
	private Map<String, ?>					shelvedPreferences		= null;

	protected SharedPreferences				categoryPrefs			= null;
	protected LinearLayout					settingsLayout			= null;
	private int								categorySettingsTitleResId;

	public AbstractTripCategorySettings(Context context, int categorySettingsTitleResId)
	{
		super();
		this.context = context;
		this.categorySettingsTitleResId = categorySettingsTitleResId;
	}

	public void clearShelvedPreferences()
	{
		if (shelvedPreferences == null)
			return;
		
		shelvedPreferences = null;
	}

	public int getCategorySettingsTitleResId()
	{
		return categorySettingsTitleResId;
	}

	public Context getContext()
	{
		return context;
	}

	public abstract LinearLayout getSettingsLayout();

	public void restoreShelvedPreferences()
	{
		if (shelvedPreferences == null)
			return;
		
		SharedPreferences.Editor editor = categoryPrefs.edit();
		// Clearing first removes keys added after the snapshot, so the store ends up holding only
		// the shelved entries.
		editor.clear();

		for (Map.Entry<String, ?> entry : shelvedPreferences.entrySet())
		{
			Object value = entry.getValue();
			String key = entry.getKey();

			// Only the five scalar SharedPreferences types are written back; an entry of any other
			// type is not rewritten after the clear.
			if (value instanceof Boolean)
				editor.putBoolean(key, ((Boolean) value).booleanValue());
			else if (value instanceof Float)
				editor.putFloat(key, ((Float) value).floatValue());
			else if (value instanceof Integer)
				editor.putInt(key, ((Integer) value).intValue());
			else if (value instanceof Long)
				editor.putLong(key, ((Long) value).longValue());
			else if (value instanceof String)
				editor.putString(key, ((String) value));
		}

		// commit() writes synchronously, so the restored values are in place when this method
		// returns.
		editor.commit();
	}

	public void setCategoryPreferences(SharedPreferences categoryPrefs)
	{
		this.categoryPrefs = categoryPrefs;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public void shelvePreferences()
	{
		shelvedPreferences = categoryPrefs.getAll();
	}

}
