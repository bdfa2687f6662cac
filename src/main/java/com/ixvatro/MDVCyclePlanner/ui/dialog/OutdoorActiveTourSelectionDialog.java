/*
 * Shows a tour filter dialog with two seek bars, for maximum distance and maximum rise, and a
 * checkbox list of categories, and reports every change to a TourSelectionListener. Each bar maps
 * its progress, read as 0..100, onto one of the values configured in CyclePlannerConfig. It shows
 * that value in a label and passes it to the listener. Each bar is then moved to the position of
 * the current limit, which runs that same path once. A bar's section is set up only when its value
 * array has entries. Category rows take their initial check from the map given to show, and a tap
 * flips the row and reports the category id with the new state.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.efa.basic.outdooractive.Category;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.ArrayUtils;

public class OutdoorActiveTourSelectionDialog {

    /**
     * The two limit callbacks receive a configured value, not raw progress, on every progress
     * change, including the initial setProgress in show.
     */
    public interface TourSelectionListener {
        public void onCategorySelectionChanged(String categoryId, Boolean selected);

        public void onMaxDistanceChanged(int value);

        public void onMaxRiseChanged(int value);
    }

    private Context context;
    private TourSelectionListener listener;

    public OutdoorActiveTourSelectionDialog(Context context, TourSelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show(final int curMaxDistance, final int curMaxRise, final LinkedHashMap<Category, Boolean> categories) {
        final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
        builder.setContentView(R.layout.dialog_what_tours);
        builder.setBackground("#FFFFFE");

        final Dialog dlg = builder.create();

        // The min and max labels show the first and last configured values of the array.
        if (CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length > 0) {
            TextView tvSeekBarDistMin  = (TextView) dlg.findViewById(R.id.distance_seekbar_min);
            tvSeekBarDistMin.setText(getSeekBarValueText(CyclePlannerConfig.getInstance().AllTrips_DistanceValues[0], " km"));
            TextView tvSeekBarDistMax  = (TextView) dlg.findViewById(R.id.distance_seekbar_max);
            tvSeekBarDistMax.setText(getSeekBarValueText(CyclePlannerConfig.getInstance().AllTrips_DistanceValues[CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length - 1], " km"));

            final TextView distanceSeekBarValue = (TextView) dlg.findViewById(R.id.distance_seekbar_value);
            SeekBar sb = (SeekBar) dlg.findViewById(R.id.distance_seekbar);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The last value is the fallback for a mapped index past the end, which
                    // happens at progress 100: with 5 values, 5 / 100.0 * 100 gives index 5.
                    int value = CyclePlannerConfig.getInstance().AllTrips_DistanceValues[CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length - 1];
                    // Scales progress by length / 100 and truncates, so with 5 values progress
                    // 0-19 gives index 0, 20-39 gives index 1 and 80-99 gives index 4.
                    int mappedIndex = (int) ((CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length / 100.0) * progress);
                    if (CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length > mappedIndex)
                        value = CyclePlannerConfig.getInstance().AllTrips_DistanceValues[mappedIndex];
                    distanceSeekBarValue.setText(context.getString(R.string.outdoor_active_max_distance) + ": " + getSeekBarValueText(value, " km"));
                    // fromUser is not checked, so the programmatic setProgress below also updates
                    // the label and reports the value the dialog was opened with to the listener.
                    listener.onMaxDistanceChanged(value);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The position of the current limit in the configured array; a limit not found there
            // leaves the progress untouched, so nothing is labelled or reported until the user
            // moves the bar.
            int index = ArrayUtils.indexOf(CyclePlannerConfig.getInstance().AllTrips_DistanceValues, curMaxDistance);
            if (index != -1) {
                // The largest progress that the mapping above reads as this index, just below
                // 100 * (index + 1) / length: for 5 values index 0 gives 19 and index 4 gives 99.
                // So an untouched dialog reports the limit it was opened with, and the bar moves
                // off 0 to fill the label.
                int length = CyclePlannerConfig.getInstance().AllTrips_DistanceValues.length;
                sb.setProgress((100 * (index + 1) - 1) / length);
            }
        }

        if (CyclePlannerConfig.getInstance().AllTrips_RiseValues.length > 0) {
            TextView tvSeekBarRiseMin  = (TextView) dlg.findViewById(R.id.rise_seekbar_min);
            tvSeekBarRiseMin.setText(getSeekBarValueText(CyclePlannerConfig.getInstance().AllTrips_RiseValues[0], " m"));
            TextView tvSeekBarRiseMax  = (TextView) dlg.findViewById(R.id.rise_seekbar_max);
            tvSeekBarRiseMax.setText(getSeekBarValueText(CyclePlannerConfig.getInstance().AllTrips_RiseValues[CyclePlannerConfig.getInstance().AllTrips_RiseValues.length - 1], " m"));

            final TextView riseSeekBarValue = (TextView) dlg.findViewById(R.id.rise_seekbar_value);
            SeekBar sb = (SeekBar) dlg.findViewById(R.id.rise_seekbar);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Same mapping as the distance bar, over the rise values: with 4 values,
                    // progress 0-24 gives index 0 and progress 100 falls back to the last value.
                    int value = CyclePlannerConfig.getInstance().AllTrips_RiseValues[CyclePlannerConfig.getInstance().AllTrips_RiseValues.length - 1];
                    int mappedIndex = (int) ((CyclePlannerConfig.getInstance().AllTrips_RiseValues.length / 100.0) * progress);
                    if (CyclePlannerConfig.getInstance().AllTrips_RiseValues.length > mappedIndex)
                        value = CyclePlannerConfig.getInstance().AllTrips_RiseValues[mappedIndex];
                    riseSeekBarValue.setText(context.getString(R.string.outdoor_active_max_rise) + ": " + getSeekBarValueText(value, " m"));
                    listener.onMaxRiseChanged(value);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            int index = ArrayUtils.indexOf(CyclePlannerConfig.getInstance().AllTrips_RiseValues, curMaxRise);
            if (index != -1) {
                int length = CyclePlannerConfig.getInstance().AllTrips_RiseValues.length;
                // With 4 values and the limit at index 1 this gives (200 - 1) / 4 = 49, which maps
                // back to index 1 because 49 * 0.04 = 1.96.
                sb.setProgress((100 * (index + 1) - 1) / length);
            }
        }

        // Copies the keys so the adapter can address categories by position in the map's insertion
        // order.
        ArrayList<Category> categoryList = new ArrayList<Category>();
        categoryList.addAll(categories.keySet());

        final ListView categoriesListView = (ListView) dlg.findViewById(R.id.categories_listview);
        ArrayAdapter<Category> adapterCategories = new ArrayAdapter<Category>(context,
                android.R.layout.simple_list_item_multiple_choice, categoryList) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

                    ((CheckedTextView) convertView).setCheckMarkDrawable(R.drawable.checkbox);
                }

                // Unboxed by setChecked, so every category key needs a non-null Boolean.
                final Boolean checked = categories.get(getItem(position));
                final CheckedTextView rtv = (CheckedTextView) convertView;
                rtv.setChecked(checked);
                rtv.setText(getItem(position).getName());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckedTextView ctv = (CheckedTextView) v;
                        // Only the row view is flipped, not the categories map, and the listener
                        // receives the view's new state together with the category id.
                        ctv.setChecked(!ctv.isChecked());
                        listener.onCategorySelectionChanged(getItem(position).getId(), ctv.isChecked());
                    }
                });
                return convertView;
            }
        };
        categoriesListView.setAdapter(adapterCategories);

        Button closeButton = (Button) dlg.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Formats a limit for the labels. A value of -1 shows the "indifferent" string instead of a
     * number. Any other value becomes the number, a space and the given unit text, so 50 with "
     * km" starts with "50" and ends in "km".
     */
    private String getSeekBarValueText(int value, String unit) {
        if (value == -1)
            return context.getResources().getString(R.string.indifferent);
        else
            return Integer.toString(value) + " " + unit;
    }
}
