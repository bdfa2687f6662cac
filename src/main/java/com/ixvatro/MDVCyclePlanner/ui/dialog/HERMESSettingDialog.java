/*
 * Shows the companion mode settings before starting it: an update interval chosen from three
 * checked rows acting as one choice, a warning toggle and, when the layout has it, a
 * keep-screen-on toggle. The dialog reads the current choices from the EFA preferences into its
 * string fields, and click handlers keep those fields in step with the rows. The Start button
 * writes them back, turns companion mode on in the activity with an interval derived from the
 * choice, and calls the dismiss listener.
 */
package com.ixvatro.MDVCyclePlanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerActivity;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

public class HERMESSettingDialog 
{
	Context context;
	/**
	 * Holds "low", "average" or "high" once a row is clicked; before that it holds the saved
	 * preference exactly as stored.
	 */
	String selectedBatteryConsumption = null;
	/**
	 * Kept as "true" or "false" strings because they are stored as preference strings.
	 */
	String warningEnabled = "true";
	/**
	 * If the keep-screen-on row is missing from the layout, this "true" default is what Start
	 * saves.
	 */
	String keepScreenOnEnabled = "true";
	
	public HERMESSettingDialog(Context context)
	{
		this.context = context;
	}
	
	public void show(final CyclePlannerActivity activity, final DialogInterface.OnDismissListener onDismissListener, final Trip selectedTrip)
	{
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);

		builder.setTitle(R.string.companion_mode);
		builder.setTitleTextColor("#FF000000");
		builder.setTitleDrawable(R.drawable.dialog_hermessettings_title_icon);
		builder.setContentView(R.layout.dialog_hermes_settings);
		builder.setBackground("#DD545454");

		final Dialog dlg = builder.create();
		
		TextView headerHintTextView = (TextView)dlg.findViewById(R.id.dialog_options_header_hint);
		if (headerHintTextView!=null)
		{
			headerHintTextView.setText(Html.fromHtml("<b>" + context.getString(R.string.dialog_options_header_hint_caption) + "</b> " + context.getString(R.string.dialog_hermes_settings_header_hint)));
		}

		final CheckedTextView low = (CheckedTextView) dlg.findViewById(R.id.dialog_hermes_settings_low_battery_consumption);
		final CheckedTextView average = (CheckedTextView) dlg.findViewById(R.id.dialog_hermes_settings_average_battery_consumption);
		final CheckedTextView high = (CheckedTextView) dlg.findViewById(R.id.dialog_hermes_settings_high_battery_consumption);

		low.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				selectedBatteryConsumption = "low";
				low.setChecked(true);
				average.setChecked(false);
				high.setChecked(false);
			}

		});
		average.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) 
				{
					selectedBatteryConsumption = "average";
					low.setChecked(false);
					average.setChecked(true);
					high.setChecked(false);
				}
		});
		high.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) 
				{
					selectedBatteryConsumption = "high";
					low.setChecked(false);
					average.setChecked(false);
					high.setChecked(true);
				}
		});
	
		// The default is "average", and the comparison ignores case. A value matching none of the
		// three leaves the rows as the layout has them; Start then saves that value back unchanged
		// and uses interval 0.
		selectedBatteryConsumption = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_update_interval", "average");
		if("LOW".equalsIgnoreCase(selectedBatteryConsumption)) {
			low.setChecked(true);
			average.setChecked(false);
			high.setChecked(false);
		}
		else if("AVERAGE".equalsIgnoreCase(selectedBatteryConsumption)) {
			low.setChecked(false);
			average.setChecked(true);
			high.setChecked(false);
		}
		else if("HIGH".equalsIgnoreCase(selectedBatteryConsumption)) {
			low.setChecked(false);
			average.setChecked(false);
			high.setChecked(true);
		}
		
		final CheckedTextView keepScreenOnCaption;
		final TextView keepScreenOnContent;
		// The row is looked up by name at run time; when the layout lacks it, getIdentifier
		// returns 0 and this block is skipped.
		int keepScreenOnResId = context.getResources().getIdentifier("dialog_hermes_settings_" + "keepScreenOn" + "_title", "id", context.getPackageName());
		if(keepScreenOnResId > 0)
		{
			keepScreenOnCaption = (CheckedTextView) dlg.findViewById(keepScreenOnResId);
			int keepScreenOnTextRessourceID = context.getResources().getIdentifier("dialog_hermes_settings_" + "keepScreenOn" + "_content", "id", context.getPackageName());
			keepScreenOnContent = (TextView)dlg.findViewById(keepScreenOnTextRessourceID);
			keepScreenOnEnabled = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_automatic_keepscreenonoption_enabled", "true");
			keepScreenOnCaption.setChecked("TRUE".equalsIgnoreCase(keepScreenOnEnabled));
			
			// One listener serves caption and content, so tapping either toggles the caption and
			// the field follows its checked state.
			View.OnClickListener onClickListener = new View.OnClickListener()
					{
						public void onClick(View v) 
						{
							keepScreenOnCaption.toggle();
							keepScreenOnEnabled = keepScreenOnCaption.isChecked()?"true":"false";
						}
			
					};
			
			keepScreenOnCaption.setOnClickListener(onClickListener);
			keepScreenOnContent.setOnClickListener(onClickListener);
		}
		
		final CheckedTextView warningCaption = (CheckedTextView) dlg.findViewById(R.id.dialog_hermes_settings_warn_title);
		final TextView warningContent = (TextView) dlg.findViewById(R.id.dialog_hermes_settings_warn_content);
		
		warningEnabled = ProfileManager.getInstance().getEfaPreferences().getString("prefs_key_hermes_automatic_warning_enabled", "true");
		warningCaption.setChecked("TRUE".equalsIgnoreCase(warningEnabled));
		
		// Same pattern as keep-screen-on: caption and content share one listener, and the field
		// mirrors the caption's state.
		View.OnClickListener warningClickListener = new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						warningCaption.toggle();
						warningEnabled = warningCaption.isChecked()?"true":"false";
					}
		
				};
		
		warningCaption.setOnClickListener(warningClickListener);
		warningContent.setOnClickListener(warningClickListener);
		
		
		final Button cancel = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button);
		// Cancel closes without saving, without turning companion mode on and without calling
		// onDismissListener.
		cancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				dlg.dismiss();
			}
		});

		final Button ok = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
		ok.setText(R.string.start);
		ok.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				dlg.dismiss();
				// Preferences are written before the activity turns companion mode on.
				ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_automatic_warning_enabled", warningEnabled);
				ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_automatic_keepscreenonoption_enabled", keepScreenOnEnabled);
				ProfileManager.getInstance().setEfaPreference("prefs_key_hermes_update_interval", selectedBatteryConsumption);
				// LOW gives 1000*60*15 = 900000, AVERAGE gives 300000, and HIGH or any other value
				// keeps 0.
				long updateInterval = 0;
				if("LOW".equalsIgnoreCase(selectedBatteryConsumption))
				{
					updateInterval = 1000*60*15;
				}
				else if("AVERAGE".equalsIgnoreCase(selectedBatteryConsumption))
				{
					updateInterval = 1000*60*5;
				}
				else if("HIGH".equalsIgnoreCase(selectedBatteryConsumption))
				{
					// HIGH keeps an interval of 0
				}
				// The warning string becomes a boolean, true only for "true" in any case.
				activity.turnHermesOn(updateInterval, 100, "TRUE".equalsIgnoreCase(warningEnabled), selectedTrip);
				// The dismiss listener is called by hand with this dialog, and only from Start.
				if(onDismissListener != null)
					onDismissListener.onDismiss(dlg);
			}
		});
		
		dlg.show();
		
	}

}
