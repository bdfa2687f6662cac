/*
 * Asks with a yes/no dialog whether to close the speedometer overlay. Only the No button calls the
 * listener's stopSpeedometerService, and both buttons then close the dialog.
 */
package com.ixvatro.MDVCyclePlanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.speedometer.SpeedometerItem;
import com.ixvatro.common.ui.CustomDialogDesigner;

import java.util.ArrayList;

public class CloseSpeedometerOverlayDialog
{
	private Context context;
	private StopSpeedometerServiceListener listener;
	private ArrayList<SpeedometerItem> availableItems = new ArrayList<SpeedometerItem>();

	public interface StopSpeedometerServiceListener
	{
		public void stopSpeedometerService();
	}
	
	public CloseSpeedometerOverlayDialog(Context context, StopSpeedometerServiceListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	public void show()
	{
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);

		builder.setContentView(R.layout.dialog_close_speedometer);
		builder.setTitle(context.getString(R.string.speedometer_close_speedometer_overlay_dialog_title));
		builder.setBackground("#FFFFFE");

		// The buttons are looked up in the created dialog, so create() must run before
		// findViewById.
		final Dialog dlg = builder.create();

		final Button ok = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
		ok.setText(context.getString(R.string.yes_button));
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Yes only closes the dialog; the listener is not called and the service keeps
				// running.
				dlg.dismiss();
			}
		});
		
		final Button cancel = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button);
		cancel.setText(context.getString(R.string.no_button));
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener is called before the dialog is dismissed.
				listener.stopSpeedometerService();
				dlg.dismiss();
			}
		});

		dlg.show();
	}
}
