/*
 * Builds the application-wide settings panel. getSettingsLayout inflates settings_app, sets the
 * title from the constructor's resource id and, when enabled, shows a ticket spinner preselected
 * from the profile's available_ticket preference. The class registers itself as the spinner's
 * listener, so each selection writes the matching value from available_ticket_setting_values back
 * through ProfileManager. setAvailableTicketEnabled only takes effect if called before
 * getSettingsLayout, and it returns this for chaining.
 */
package com.ixvatro.MDVCyclePlanner.util.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.efa.profile.ProfileManager;

public class AppSettings extends AbstractTripCategorySettings implements AdapterView.OnItemSelectedListener
{
	/**
	 * Read only while the layout is being built; by default the ticket block is shown.
	 */
	private boolean	availableTicketEnabled	= true;
	private Spinner	availableTicketSpinner	= null;

	public AppSettings(Context context, int categorySettingsTitleResId)
	{
		super(context, categorySettingsTitleResId);
	}

	@Override
	public LinearLayout getSettingsLayout()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		this.settingsLayout = (LinearLayout) inflater.inflate(R.layout.settings_app, null);

		TextView textView = (TextView) settingsLayout.findViewById(R.id.app_settings_title);
		textView.setText(getCategorySettingsTitleResId());
		
		initTicketSettings();

		return settingsLayout;
	}

	private void initTicketSettings()
	{
		// The block is looked up by name at run time, so a layout without it yields 0 and the
		// whole ticket section is skipped.
		int identifier = getContext().getResources().getIdentifier("available_ticket_block", "id", getContext().getPackageName());
		if (identifier > 0 && availableTicketEnabled)
		{
			LinearLayout layout = (LinearLayout) settingsLayout.findViewById(identifier);

			layout.setVisibility(View.VISIBLE);
			identifier = getContext().getResources().getIdentifier("available_ticket_spinner", "id", getContext().getPackageName());
			if (identifier > 0)
			{
				availableTicketSpinner = (Spinner) settingsLayout.findViewById(identifier);
				availableTicketSpinner.setVisibility(View.VISIBLE);

				String currentTicket = ProfileManager.getInstance().getAppPreference("available_ticket", "none");
				String[] ticketValues = getContext().getResources().getStringArray(R.array.available_ticket_setting_values);
				// A stored value not found in the array leaves the index at -1, so no selection is
				// set here and the spinner keeps its default position.
				int ticketIndex = -1;
				for (int i = 0; i < ticketValues.length; i++)
				{
					if (ticketValues[i].equals(currentTicket) )
					{
						ticketIndex = i;
						break;
					}
				}
				
				if (ticketIndex > -1)
					availableTicketSpinner.setSelection( ticketIndex );
				// Spinner positions must line up with available_ticket_setting_values, because
				// onItemSelected indexes that array by position.
				availableTicketSpinner.setOnItemSelectedListener(this);
			}
		}
	}

	public boolean isAvailableTicketEnabled()
	{
		return availableTicketEnabled;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	{
		// The identity check ignores events from any other AdapterView routed to this listener.
		if (parent == availableTicketSpinner )
		{
			String[] ticketValues = getContext().getResources().getStringArray(R.array.available_ticket_setting_values);
			// The position is mapped through the values array, so the stored string is the value
			// at that index rather than the text the spinner shows.
			String currentTicket = ticketValues[availableTicketSpinner.getSelectedItemPosition()];
			ProfileManager.getInstance( ).setAppPreference("available_ticket", currentTicket); 
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}

	public AppSettings setAvailableTicketEnabled(boolean availableTicketEnabled)
	{
		this.availableTicketEnabled = availableTicketEnabled;
		return this;
	}
}
