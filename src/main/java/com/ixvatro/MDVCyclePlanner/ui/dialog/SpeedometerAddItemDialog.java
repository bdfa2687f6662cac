/*
 * Shows a dialog that lists the available speedometer items as tappable rows, so the user can add
 * one, replace an existing one or delete it. Whether an item is passed to show decides the mode.
 * With an item, a tap calls replaceItem and the first button deletes that item. Without one, a tap
 * calls addItem and that button is hidden. Taps are mapped back to items by each row's position in
 * the container, which is why rows are added in list order.
 */
package com.ixvatro.MDVCyclePlanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.speedometer.SpeedometerItem;
import com.ixvatro.common.ui.CustomDialogDesigner;

import java.util.ArrayList;

public class SpeedometerAddItemDialog {

    public interface AddSpeedometerItemListener {
        public void replaceItem(SpeedometerItem oldItem, SpeedometerItem newItem);

        public void addItem(SpeedometerItem newItem);

        public void deleteItem(SpeedometerItem itemToReplace);
    }

    private Context context;
    private AddSpeedometerItemListener listener;

    /**
     * Read both when rows are built and when a row is tapped, so its order and size must stay the
     * same while the dialog is open.
     */
    private ArrayList<SpeedometerItem> availableItems = new ArrayList<SpeedometerItem>();

    public SpeedometerAddItemDialog(Context context, AddSpeedometerItemListener listener, ArrayList<SpeedometerItem> availableItems) {
        this.context = context;
        this.listener = listener;

        this.availableItems = availableItems;
    }

    public void show(final SpeedometerItem itemToReplace) {
        final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
        builder.setContentView(R.layout.dialog_add_speedometer_item);
        builder.setBackground("#FFFFFE");

        final Dialog dlg = builder.create();

        final LinearLayout availableItemsList = (LinearLayout) dlg.findViewById(R.id.available_items_list);

        // One click listener serves every row; it shadows the listener field, hence the qualified
        // SpeedometerAddItemDialog.this.listener calls.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped row's index in the container is used as the index into
                // availableItems. That holds only while the container's children are exactly the
                // rows added below, in order. A null entry in the list makes the tap do nothing.
                SpeedometerItem newItem = availableItems.get(availableItemsList.indexOfChild(v));
                if (newItem == null)
                    return;

                if (itemToReplace != null)
                    SpeedometerAddItemDialog.this.listener.replaceItem(itemToReplace, newItem);
                else
                    SpeedometerAddItemDialog.this.listener.addItem(newItem);

                // The dialog closes only after an item was added or replaced.
                dlg.dismiss();
            }
        };

        // A single LayoutParams instance is shared by every row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < availableItems.size(); i++) {
            SpeedometerItem availableItem = availableItems.get(i);

            TextView tv = new TextView(context);
            tv.setText(availableItem.getDescriptionText());
            tv.setBackgroundColor(Color.TRANSPARENT);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setLayoutParams(layoutParams);
            tv.setBackgroundResource(R.drawable.list_item_background);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            tv.setTextColor(Color.BLACK);
            tv.setIncludeFontPadding(false);
            // getDimension already returns pixels; the cast truncates, so each row is at least
            // that many whole pixels tall.
            tv.setMinHeight((int) context.getResources().getDimension(R.dimen.listItemHeight));

            tv.setOnClickListener(listener);

            availableItemsList.addView(tv);
        }

        // The layout's OK button is reused as the delete button in replace mode and hidden in add
        // mode.
        Button deleteButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_ok_button);
        if (itemToReplace != null) {
            deleteButton.setText(context.getString(R.string.speedometer_additemdialog_titledelete));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpeedometerAddItemDialog.this.listener.deleteItem(itemToReplace);
                    dlg.dismiss();
                }
            });
        } else
            deleteButton.setVisibility(View.GONE);


        Button closeButton = (Button) dlg.findViewById(R.id.dialog_options_buttonbar_cancel_button);
        closeButton.setText(context.getResources().getString(R.string.close));
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // The title is picked by the same mode test as the click handler and the delete button.
        if (itemToReplace != null)
            builder.setTitle(context.getString(R.string.speedometer_additemdialog_titlereplace));
        else
            builder.setTitle(context.getString(R.string.speedometer_additemdialog_titleadd));

        dlg.show();
    }
}
