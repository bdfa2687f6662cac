/*
 * Shows a dialog asking for a GPX track description and opens the soft keyboard on the description
 * field. Save passes the text to saveGpxTrack with confirm set to true and then dismisses. Cancel
 * only dismisses, so the listener hears nothing. A dismiss listener toggles the keyboard again
 * whenever the input method is active, however the dialog closes.
 */
package com.ixvatro.MDVCyclePlanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.ui.CustomDialogDesigner;

public class SpeedometerSaveGpxTrackDialog {

    public interface SaveGpxTrackListener {
        public void saveGpxTrack(String description, boolean confirm);
    }

    private Context context;
    private SaveGpxTrackListener listener;

    public SpeedometerSaveGpxTrackDialog(Context context, SaveGpxTrackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
        builder.setContentView(R.layout.dialog_speedometer_save_gpx_track);
        builder.setBackground("#FFFFFE");

        final Dialog dlg = builder.create();

        final EditText descriptionEditText = (EditText) dlg.findViewById(R.id.dialog_save_to_gpx_description);
        // Focus goes to the description field before the keyboard is shown, so typing goes
        // straight into it.
        descriptionEditText.requestFocus();

        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why the
        // dismiss listener toggles it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        Button okButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
        okButton.setText(context.getString(R.string.save_button));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, so it may be empty.
                listener.saveGpxTrack(descriptionEditText.getText().toString(), true);
                dlg.dismiss();
            }
        });

        Button abortButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button);
        abortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // Runs for save, cancel and any other dismissal, so the keyboard handling is kept in this
        // one place rather than in each button.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (imm.isActive())
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        dlg.show();
    }
}
