/*
 * Shows a dialog listing regions as checkbox rows, in the key order of the LinkedHashMap passed to
 * show. Each tap is reported to the listener as a region id plus the row's new checked state. Rows
 * take their check from the map when they are bound. A tap flips the row's own CheckedTextView and
 * passes that result on, without writing to the map. The close button only dismisses.
 */
package com.ixvatro.MDVCyclePlanner.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.efa.basic.outdooractive.Region;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OutdoorActiveRegionSelectionDialog {

    public interface OutdoorActiveRegionSelectionListener {
        /**
         * Called once per tap with the id of the tapped region and whether its row is now checked.
         */
        public void onRegionSelectionChanged(String regionId, Boolean selected);
    }

    private Context context;
    private OutdoorActiveRegionSelectionListener listener;

    public OutdoorActiveRegionSelectionDialog(Context context, OutdoorActiveRegionSelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show(final LinkedHashMap<Region, Boolean> regions) {
        final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
        builder.setContentView(R.layout.dialog_region_selection);
        builder.setBackground("#FFFFFE");

        final Dialog dlg = builder.create();

        // Copies the keys into a list so the adapter can address regions by position while keeping
        // the map's insertion order.
        ArrayList<Region> regionList = new ArrayList<Region>();
        regionList.addAll(regions.keySet());

        final ListView regionsListView = (ListView) dlg.findViewById(R.id.regions_listview);
        ArrayAdapter<Region> adapterRegions = new ArrayAdapter<Region>(context,
                android.R.layout.simple_list_item_multiple_choice, regionList) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

                    ((CheckedTextView) convertView).setCheckMarkDrawable(R.drawable.checkbox);
                }

                // The map value is unboxed by setChecked, so every region key needs a non-null
                // Boolean.
                final Boolean checked = regions.get(getItem(position));
                final CheckedTextView rtv = (CheckedTextView) convertView;
                rtv.setChecked(checked);
                rtv.setText(getItem(position).getTitle());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckedTextView ctv = (CheckedTextView) v;
                        // The state is read back from the view after toggling, so the listener
                        // gets what the user now sees; for example, tapping a checked row reports
                        // false.
                        ctv.setChecked(!ctv.isChecked());
                        listener.onRegionSelectionChanged(getItem(position).getId(), ctv.isChecked());
                    }
                });
                return convertView;
            }
        };
        regionsListView.setAdapter(adapterRegions);

        // Each region title is also handed to the builder as a list item with the checkbox
        // drawable.
        for (Region region : regions.keySet()) {
            TextView regionView = new TextView(context);
            regionView.setText(region.getTitle());
            builder.addListItem(regionView, R.drawable.checkbox, true, true );
        }

        Button closeButton = (Button) dlg.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }
}
