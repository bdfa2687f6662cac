/*
 * Builds and shows a map settings dialog with up to two checkbox lists: one picks the current map
 * layer and the other toggles point-of-interest categories. Both lists use ArrayAdapters whose
 * rows read their checked state from outside the adapter each time they are bound. For layers that
 * state is the listener's current layer, and for categories it is each POICategory's visibility. A
 * click therefore reports the change first and then calls notifyDataSetChanged, so every row is
 * redrawn from that state. Each section is made visible only when its list has entries, and the
 * close button just dismisses.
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
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.ui.CustomDialogDesigner;
import com.ixvatro.efa.ui.POICategory;

import java.util.ArrayList;
import java.util.List;

public class MapSettingsDialog {

    /**
     * getCurrentTiledLayer is read on every map-type row bind. switchMapType receives the clicked
     * row's index into the layer list. onOdvTypeSelectionChanged fires after a category's
     * visibility has already been flipped.
     */
    public interface MapSettingsListener {
        public TiledLayer getCurrentTiledLayer();

        public void switchMapType(int position);

        public void onOdvTypeSelectionChanged();
    }

    private Context context;
    private MapSettingsListener listener;

    /**
     * Stays this empty list unless the constructor gets two or more layers, and show treats an
     * empty list as a reason to leave the map-type section hidden.
     */
    private List<TiledLayer> tiledLayers = new ArrayList<TiledLayer>();
    private List<POICategory> poiCategories = new ArrayList<POICategory>();

    public MapSettingsDialog(Context context, MapSettingsListener listener, List<TiledLayer> tiledLayers, List<POICategory> poiCategories) {
        this.context = context;
        this.listener = listener;
        if (tiledLayers.size() > 1) //display map selection only if there are at least 2 map types
            this.tiledLayers = tiledLayers;
        // The list is kept by reference, so the visibility toggles made in show change the
        // caller's POICategory objects.
        this.poiCategories = poiCategories;
    }

    public void show() {
        final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(context);
        builder.setContentView(R.layout.dialog_map_settings);
        builder.setBackground("#FFFFFE");

        final Dialog dlg = builder.create();

        // The layout may lack a main_title view, so the title is set only when one is found.
        if (dlg.findViewById(R.id.main_title) != null) {
            ((TextView) dlg.findViewById(R.id.main_title)).setText(I18n.get("Map.MapSettingsDialog.Title"));
        }

        if (tiledLayers.size() != 0) {
            View view = dlg.findViewById(R.id.map_types_container);
            view.setVisibility(View.VISIBLE);

            ((TextView) dlg.findViewById(R.id.map_types_list_title)).setText(I18n.get("Map.MapTypeDialog.Title"));

            ListView mapTypesListView = (ListView) dlg.findViewById(R.id.map_types_listview);
            ArrayAdapter<TiledLayer> adapterMapTypes = new ArrayAdapter<TiledLayer>(context,
                    android.R.layout.simple_list_item_multiple_choice, tiledLayers) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // A row is inflated only when no recycled view is passed in, and only then
                    // does it get the custom checkbox drawable; recycled rows already carry it.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

                        ((CheckedTextView)convertView).setCheckMarkDrawable(R.drawable.checkbox);
                    }

                    final TiledLayer tiledLayer = getItem(position);
                    // The check follows whatever layer the listener reports as current, compared
                    // by map type, not the row that was last tapped.
                    Boolean checked = tiledLayer.getMapType() == listener.getCurrentTiledLayer().getMapType();
                    final CheckedTextView rtv = (CheckedTextView) convertView;
                    rtv.setChecked(checked);
                    // Looks for a string resource named "map_type_" plus the map type, so type X
                    // looks up map_type_X. getIdentifier returns 0 when no such resource exists,
                    // and the map type itself is then used as the label.
                    if (context.getResources().getIdentifier("map_type_" + tiledLayer.getMapType(), "string", context.getPackageName()) > 0)
                        rtv.setText(context.getResources().getIdentifier("map_type_" + tiledLayer.getMapType(), "string", context.getPackageName()));
                    else
                        rtv.setText(tiledLayer.getMapType());
                    // The click listener is replaced on every bind so that a recycled row reports
                    // its current position rather than the position it was first built for.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.switchMapType(position);
                            // Rebinds all rows so the check moves to whichever layer the listener
                            // now reports as current.
                            notifyDataSetChanged();
                        }
                    });
                    return convertView;
                }
            };
            mapTypesListView.setAdapter(adapterMapTypes);
        }

        if (poiCategories.size() != 0) {
            View view = dlg.findViewById(R.id.pois_container);
            view.setVisibility(View.VISIBLE);

            ((TextView) dlg.findViewById(R.id.poi_list_title)).setText(I18n.get("Map.OdvTypeDialog.Title"));

            ListView poiListView = (ListView) dlg.findViewById(R.id.poi_list_view);
            ArrayAdapter<POICategory> adapterPOICategories = new ArrayAdapter<POICategory>(context,
                    android.R.layout.simple_list_item_multiple_choice, poiCategories) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

                        ((CheckedTextView)convertView).setCheckMarkDrawable(R.drawable.checkbox);
                    }

                    final POICategory poiCategory = poiCategories.get(position);
                    Boolean checked = poiCategory.isVisible();
                    final CheckedTextView rtv = (CheckedTextView) convertView;
                    rtv.setChecked(checked);
                    rtv.setText(poiCategory.getName());
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The category object is toggled before the listener is called, so
                            // both the listener and the redraw see the new visibility.
                            POICategory poiCategory = poiCategories.get(position);
                            poiCategory.setVisible(!poiCategory.isVisible());

                            listener.onOdvTypeSelectionChanged();

                            notifyDataSetChanged();
                        }
                    });
                    return convertView;
                }
            };
            poiListView.setAdapter(adapterPOICategories);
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
