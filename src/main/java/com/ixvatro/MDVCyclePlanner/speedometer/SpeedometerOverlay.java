/*
 * Shows a grid of speedometer tiles, lets the user add, swap and remove them in an edit mode, and
 * saves the chosen tile classes as app preferences so the layout comes back next time. Every tile
 * is either in the availableItems pool, which feeds the add dialog, or in one of the rows of the
 * items table; adding, replacing and deleting move it between the two and then save the
 * preferences again. A broadcast receiver is registered in init and unregistered on detach. It
 * keeps the latest track segment sent by SpeedometerService, which the save button wraps into a
 * named track and hands to the overlay listener as a SAVE_GPX_TRACK command. The reset button
 * broadcasts SpeedometerService.RESET and also resets every tile locally.
 */
package com.ixvatro.MDVCyclePlanner.speedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.MDVCyclePlanner.ui.dialog.SpeedometerAddItemDialog;
import com.ixvatro.MDVCyclePlanner.ui.dialog.SpeedometerSaveGpxTrackDialog;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.basic.GPXTrackSegment;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SpeedometerOverlay extends OverlayView implements View.OnClickListener, SpeedometerAddItemDialog.AddSpeedometerItemListener, View.OnLongClickListener, SpeedometerSaveGpxTrackDialog.SaveGpxTrackListener {
    /**
     * Action that SpeedometerService broadcasts with the serialized ride segment under the extra
     * "CURRENT_GPX_TRACK_SEGMENT"; the receiver at the bottom filters on it.
     */
    public static final String ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED = "ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED";
    /**
     * Pool of tiles that are not shown. A tile leaves it when placed in a row and comes back when
     * deleted or replaced, so each instance is in the pool or in the table, never both.
     */
    private ArrayList<SpeedometerItem> availableItems = new ArrayList<SpeedometerItem>();
    private LinearLayout speedometerItemsTable;
    private ImageButton editButton;
    private ImageButton addButton;
    private ImageButton finishedEditingButton;
    private ImageButton resetButton;
    private ImageButton saveToGpxButton;
    /**
     * Caps the tiles per row; maxColumns * maxRows (4) is the count at which the add button is
     * hidden.
     */
    private int maxColumns = 2;
    private int maxRows = 2;
    /**
     * Mode values compared by changeMode; they are plain ints, so any other value leaves the
     * buttons unchanged.
     */
    private int MODE_SHOW = 0;
    private int MODE_EDIT = 1;
    /**
     * Replaced as a whole by each broadcast and by reset; the save button reads it.
     */
    private GPXTrackSegment currentGpxTrackSegment = new GPXTrackSegment();

    public SpeedometerOverlay(Context context) {
        super(context);
        init(R.layout.speedometer_overlay);
    }

    public SpeedometerOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.speedometer_overlay);
    }

    public SpeedometerOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.speedometer_overlay);
    }

    private void init(int layout) {
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added, so the layout's root becomes a child of this
        // overlay before findViewById looks up the buttons below.
        View layoutView = inflater.inflate(layout, null);
        addView(layoutView);

        speedometerItemsTable = findViewById(R.id.speedometer_items_table);

        addButton = findViewById(R.id.speedometer_add_button);
        addButton.setOnClickListener(this);

        editButton = findViewById(R.id.speedometer_edit_button);
        editButton.setOnClickListener(this);

        finishedEditingButton = findViewById(R.id.speedometer_finished_editing_button);
        finishedEditingButton.setOnClickListener(this);

        resetButton = findViewById(R.id.speedometer_reset_button);
        resetButton.setOnClickListener(this);

        saveToGpxButton = findViewById(R.id.speedometer_save_to_gpx_button);
        saveToGpxButton.setOnClickListener(this);

        // Each tile type is created once here; restoring or adding moves this single instance into
        // a row rather than making a copy.
        availableItems.add(new SpeedometerItemCurrentSpeed(getContext()));
        availableItems.add(new SpeedometerItemAverageSpeed(getContext()));
        availableItems.add(new SpeedometerItemMaxSpeed(getContext()));
        availableItems.add(new SpeedometerItemCoveredDistance(getContext()));
        availableItems.add(new SpeedometerItemCompass(getContext()));
        availableItems.add(new SpeedometerItemMASL(getContext()));
        availableItems.add(new SpeedometerItemPastTime(getContext()));
        availableItems.add(new SpeedometerItemElevationUp(getContext()));
        availableItems.add(new SpeedometerItemElevationDown(getContext()));

        // Must stay paired with the unregisterReceiver call in onDetachedFromWindow.
        IntentFilter intentFilter = new IntentFilter(ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(getContext(), this.receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            // As in SpeedometerService: only this app's own broadcasts may reach the receiver.
            getContext().registerReceiver(this.receiver, intentFilter, getContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Stored class names are matched to pool instances by exact class, in stored order, which
        // is the order the slots are filled; names that no longer resolve are skipped by the empty
        // catch.
        ArrayList<String> visibleItemClasses = loadVisibleItemsFromSharedPreferences();
        ArrayList<SpeedometerItem> items = new ArrayList<SpeedometerItem>();
        for (String className : visibleItemClasses) {
            try {
                Class<?> classObj = Class.forName(className);
                for (SpeedometerItem item : availableItems) {
                    if (item.getClass() == classObj) {
                        items.add(item);
                    }
                }
            } catch (ClassNotFoundException e) {
            }
        }
        // With nothing restored, the first pool entry is added four times. Each successful addItem
        // removes that entry from the pool, so the calls place current speed, then average speed,
        // then max speed, then covered distance.
        if (items.size() != 0) {
            for (SpeedometerItem item : items) {
                addItem(item);
            }
        } else {
            addItem(availableItems.get(0));
            addItem(availableItems.get(0));
            addItem(availableItems.get(0));
            addItem(availableItems.get(0));
        }

        // addItem always ends in edit mode, so the overlay is switched back to show mode once the
        // tiles are in place.
        changeMode(MODE_SHOW);
    }

    /**
     * Puts the tile into the first row holding fewer than maxColumns tiles; if every row is full
     * it returns and changes nothing. Otherwise it activates the tile, saves, takes it out of the
     * pool and enters edit mode, so the new tile shakes and reacts to taps.
     */
    @Override
    public void addItem(SpeedometerItem clickedItem) {
        boolean added = false;
        for (int i = 0; i < speedometerItemsTable.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) speedometerItemsTable.getChildAt(i);
            if (row.getChildCount() != maxColumns) {
                row.addView(clickedItem);
                added = true;
                break;
            }
        }
        if (!added) {
            return;
        }
        clickedItem.setActive(true);
        // Saving reads the table, so it has to come after the tile is added to a row.
        saveVisibleItemsToSharedPreferences();
        availableItems.remove(clickedItem);
        if (getVisibleItems().size() == maxColumns * maxRows) {
            addButton.setVisibility(GONE);
        }
        changeMode(MODE_EDIT);
    }

    /**
     * In edit mode tiles shake, and a tap reaches onClick, which opens the dialog for that tile.
     * In show mode animations stop, taps are ignored, and a long press goes to onLongClick.
     */
    private void changeMode(int mode) {
        if (mode == MODE_EDIT) {
            // The add button returns only while there is a free slot.
            if (getVisibleItems().size() != maxColumns * maxRows) {
                addButton.setVisibility(VISIBLE);
            }
            editButton.setVisibility(GONE);
            resetButton.setVisibility(GONE);
            saveToGpxButton.setVisibility(GONE);
            finishedEditingButton.setVisibility(VISIBLE);

            for (SpeedometerItem item : getVisibleItems()) {
                item.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
                item.setOnClickListener(this);
                item.setOnLongClickListener(null);
            }
        } else if (mode == MODE_SHOW) {
            addButton.setVisibility(GONE);
            finishedEditingButton.setVisibility(GONE);
            editButton.setVisibility(VISIBLE);
            resetButton.setVisibility(VISIBLE);
            saveToGpxButton.setVisibility(VISIBLE);

            for (SpeedometerItem item : getVisibleItems()) {
                item.clearAnimation();
                item.setOnClickListener(null);
                item.setOnLongClickListener(this);
            }
        }
    }

    /**
     * Deactivates the tile, takes it out of its row, returns it to the pool and saves, then shifts
     * tiles upward so free slots stay at the end of the grid.
     */
    @Override
    public void deleteItem(SpeedometerItem oldItem) {
        oldItem.setActive(false);
        for (int i = 0; i < speedometerItemsTable.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) speedometerItemsTable.getChildAt(i);
            int oldItemIndex = row.indexOfChild(oldItem);
            if (oldItemIndex != -1) {
                row.getChildAt(oldItemIndex).clearAnimation();
                row.getChildAt(oldItemIndex).clearAnimation();
                row.removeViewAt(oldItemIndex);
                break;
            }
        }
        availableItems.add(oldItem);
        saveVisibleItemsToSharedPreferences();

        if (getVisibleItems().size() < maxColumns * maxRows && addButton.getVisibility() != View.VISIBLE) {
            addButton.setVisibility(VISIBLE);
        }

        // Move items up into free slots of the previous row; the next row index follows the inner counter
        int j;
        // Example with two rows and maxColumns 2: deleting A from [A,B],[C,D] leaves [B],[C,D]; at
        // i = 1, C fits into row 0 and D stops the scan at j = 1, giving [B,C],[D], and the next i
        // is j - 1 = 0, which ends the loop.
        for (int i = speedometerItemsTable.getChildCount() - 1; i > 0; i = j - 1) {
            LinearLayout currentRow = (LinearLayout) speedometerItemsTable.getChildAt(i);
            LinearLayout previousRow = (LinearLayout) speedometerItemsTable.getChildAt(i - 1);
            ArrayList<View> viewsToRemoveFromCurrentRow = new ArrayList<View>();
            for (j = 0; j < currentRow.getChildCount(); j++) {
                SpeedometerItem child = (SpeedometerItem) currentRow.getChildAt(j);
                if (previousRow.getChildCount() + viewsToRemoveFromCurrentRow.size() >= maxColumns) {
                    break;
                } else {
                    child.clearAnimation();
                    viewsToRemoveFromCurrentRow.add(child);
                }
            }
            // Moving happens only after the scan, so the indices in currentRow stay valid while j
            // walks them; moved tiles go to the end of the previous row.
            for (View v : viewsToRemoveFromCurrentRow) {
                currentRow.removeView(v);
                previousRow.addView(v);
            }
        }
        changeMode(MODE_EDIT);
    }

    @Override
    public String getLabel() {
        return getContext().getString(R.string.overlay_speedometer);
    }


    /**
     * Collects the tiles row by row, left to right; this order is what gets saved and later
     * restored.
     */
    public ArrayList<SpeedometerItem> getVisibleItems() {
        ArrayList<SpeedometerItem> result = new ArrayList<SpeedometerItem>();
        for (int i = 0; i < speedometerItemsTable.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) speedometerItemsTable.getChildAt(i);
            if (row.getChildCount() != 0) {
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j) != null) {
                        result.add((SpeedometerItem) row.getChildAt(j));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the stored count, then each indexed class name, and skips missing entries; with no
     * count key it returns an empty list, which init treats as having no saved layout.
     */
    private ArrayList<String> loadVisibleItemsFromSharedPreferences() {
        ArrayList<String> result = new ArrayList<String>();
        if (ProfileManager.getInstance().hasAppPreference("speedometer_items_size")) {
            int speedometerItemsSize = Integer.parseInt(ProfileManager.getInstance().getAppPreference("speedometer_items_size", "0"));
            for (int i = 0; i < speedometerItemsSize; i++) {
                String className = ProfileManager.getInstance().getAppPreference("speedometer_item_" + i, null);
                if (className != null) {
                    result.add(className);
                }
            }
        }
        return result;
    }

    /**
     * Dispatches on the button id. Any other view reaching here is a tile, since tiles get this
     * listener only in edit mode.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.speedometer_edit_button) {
            changeMode(MODE_EDIT);
        } else if (view.getId() == R.id.speedometer_finished_editing_button) {
            changeMode(MODE_SHOW);
        } else if (view.getId() == R.id.speedometer_add_button) {
            // The dialog only opens while the pool has something to offer.
            if (availableItems.size() >= 1) {
                SpeedometerAddItemDialog dialog = new SpeedometerAddItemDialog(getContext(), this, availableItems);
                dialog.show(null);
            }
        } else if (view.getId() == R.id.speedometer_reset_button) {
            // The service's receiver clears its totals on this action; tiles in the pool and in
            // the table are reset here as well, and the stored segment is cleared.
            Intent intent = new Intent();
            intent.setAction(SpeedometerService.RESET);
            getContext().sendBroadcast(intent);

            for (SpeedometerItem item : availableItems) {
                item.reset();
            }
            for (SpeedometerItem item : getVisibleItems()) {
                item.reset();
            }
            currentGpxTrackSegment = new GPXTrackSegment();
        } else if (view.getId() == R.id.speedometer_save_to_gpx_button) {
            // A track needs at least two points; otherwise a toast says the route is too short and
            // no dialog opens.
            if (this.currentGpxTrackSegment.getTrackPoints() == null || this.currentGpxTrackSegment.getTrackPoints().size() < 2) {
                Toast.makeText(this.getContext(), this.getContext().getResources().getString(R.string.speedometer_route_to_short), Toast.LENGTH_LONG).show();
            } else {
                new SpeedometerSaveGpxTrackDialog(this.getContext(), this).show();
            }
        } else {
            // A tile tapped in edit mode opens the dialog for replacing or deleting that tile.
            SpeedometerAddItemDialog dialog = new SpeedometerAddItemDialog(getContext(), this, availableItems);
            dialog.show((SpeedometerItem) view);
        }
    }

    /**
     * Attached to tiles only in show mode; it enters edit mode, opens the dialog for the pressed
     * tile, and returns true so the press is consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        changeMode(MODE_EDIT);
        SpeedometerAddItemDialog dialog = new SpeedometerAddItemDialog(getContext(), this, availableItems);
        dialog.show((SpeedometerItem) v);
        return true;
    }

    /**
     * Puts the new tile at the old tile's index in the same row, so the grid keeps its shape; the
     * old tile goes back to the pool and the new one leaves it.
     */
    @Override
    public void replaceItem(SpeedometerItem oldItem, SpeedometerItem newItem) {
        oldItem.setActive(false);
        newItem.setActive(true);

        for (int i = 0; i < speedometerItemsTable.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) speedometerItemsTable.getChildAt(i);
            int oldItemIndex = row.indexOfChild(oldItem);
            if (oldItemIndex != -1) {
                row.getChildAt(oldItemIndex).clearAnimation();
                row.removeViewAt(oldItemIndex);
                row.addView(newItem, oldItemIndex);
                break;
            }
        }
        availableItems.add(oldItem);
        availableItems.remove(newItem);
        saveVisibleItemsToSharedPreferences();
        changeMode(MODE_EDIT);
    }

    /**
     * Wraps the stored segment in a track. An empty name falls back to the current time formatted
     * as yyyyMMdd-HHmm, and the current time in milliseconds also serves as the persistent track's
     * id string.
     */
    @Override
    public void saveGpxTrack(String gpxName, boolean saveMapTiles) {
        GPXTrack gpxTrack = new GPXTrack();
        gpxTrack.addTrackSegment(this.currentGpxTrackSegment);
        if (!"".equals(gpxName)) {
            gpxTrack.setName(gpxName);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm");
            gpxTrack.setName(sdf.format(new Date(DateTimeHelper.now())));
        }
        PersistentGpxTrack persistentGpxTrack = new PersistentGpxTrack(gpxTrack, Long.toString(DateTimeHelper.now()));

        Command command = new Command("SAVE_GPX_TRACK");
        command.setParameter("PERSISTENT_GPX_TRACK", persistentGpxTrack);
        command.setParameter("SAVE_MAP_TILES", saveMapTiles);
        getOverlayListener().onCommandTriggered(this, command);
    }

    /**
     * Class.toString yields "class " plus the full name, so the prefix is stripped to get the form
     * Class.forName accepts in init. Keys from a longer earlier list are left behind but never
     * read, because loading stops at the stored count.
     */
    private void saveVisibleItemsToSharedPreferences() {
        ArrayList<String> visibleItemClasses = new ArrayList<String>();
        for (SpeedometerItem item : getVisibleItems()) {
            visibleItemClasses.add(item.getClass().toString().replace("class ", ""));
        }

        ProfileManager.getInstance().setAppPreference("speedometer_items_size", Integer.toString(visibleItemClasses.size()));
        for (int i = 0; i < visibleItemClasses.size(); i++) {
            ProfileManager.getInstance().setAppPreference("speedometer_item_" + i, visibleItemClasses.get(i));
        }
    }

    /**
     * The overlay is detached when it is closed or its screen is destroyed. It then lets go of its
     * receiver and of its tiles' listeners, which would otherwise keep it alive.
     */
    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(this.receiver);
        for (SpeedometerItem item : getVisibleItems()) {
            item.setActive(false);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Only a non-null segment replaces the stored one, so a broadcast without it keeps the
     * previous ride.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_NEW_CURRENT_GPX_TRACK_SEGMENT_UPDATED)) {
                if (intent.getExtras().getSerializable("CURRENT_GPX_TRACK_SEGMENT") != null) {
                    currentGpxTrackSegment = (GPXTrackSegment) intent.getExtras().getSerializable("CURRENT_GPX_TRACK_SEGMENT");
                }
            }
        }
    };

}
