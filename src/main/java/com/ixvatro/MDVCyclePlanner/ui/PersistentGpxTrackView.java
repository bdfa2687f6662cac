/*
 * Displays one saved GPX track as a list row: its name, its length in kilometres and, when its id
 * is all digits, the date and time taken from that id. Each constructor inflates the same layout
 * through init, which caches the four text views. setPersistentGpxTrack stores the track and calls
 * refreshView, which fills whichever of those views the layout actually contains.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentGpxTrack;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.ui.views.ResourceBasedView;

import java.text.DecimalFormat;

public class PersistentGpxTrackView extends ResourceBasedView{

    private PersistentGpxTrack pGpxTrack;
    private TextView gpxLabel;
    private TextView gpxDistance;
    private TextView savedDate;
    private TextView savedTime;

    public PersistentGpxTrackView(Context context) {
        super(context);
        init(R.layout.persistent_gpx_bundle_view);
    }

    public PersistentGpxTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.persistent_gpx_bundle_view);
    }

    public PersistentGpxTrackView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(R.layout.persistent_gpx_bundle_view);
    }

    @Override
    protected void init(int viewResourceId) {
        super.init(viewResourceId);

        gpxLabel = (TextView)findView(R.id.persistent_gpx_bundle_label);
        gpxDistance = (TextView)findView(R.id.persistent_gpx_bundle_distance);
        savedDate = (TextView)findView(R.id.saved_date);
        savedTime = (TextView)findView(R.id.saved_time);
    }

    @Override
    protected  void refreshView(){
        // Before a track is set there is nothing to show, so the views keep their layout defaults.
        if(pGpxTrack == null) {
            return;
        }

        if(gpxLabel != null) {
            String name = pGpxTrack.getGpxTrack().getName();
            gpxLabel.setText(name);
        }

        if(gpxDistance != null){
            // The route length estimate is divided by 1000 and formatted with at most one decimal,
            // so 12345 gives "12.3 km" and 5000 gives "5 km".
            double distance = pGpxTrack.getGpxTrack().toRoute(AppConfig.getInstance().Map_Name).estimateLength() / 1000.0;
            String distanceString = new DecimalFormat("0.#").format(distance);
            distanceString = distanceString + " km";
            gpxDistance.setText(distanceString);
        }

        if (pGpxTrack.getId().matches("[0-9]+")) { //if id is only number it is created by create date in ms
            // Ids that are not all digits leave date and time untouched, and the match also keeps
            // parseLong from receiving letters.
            if (savedDate != null)
                savedDate.setText(DateTimeHelper.getDateString(Long.parseLong(pGpxTrack.getId()), "dd.MM.yyyy"));
            if (savedTime != null)
                savedTime.setText(DateTimeHelper.getDateString(Long.parseLong(pGpxTrack.getId()), "HH:mm"));
        }

    }

    public PersistentGpxTrack getPersistentGpxTrack(){
        return pGpxTrack;
    }

    /**
     * Setting the track redraws at once, so callers need no separate refresh call.
     */
    public void setPersistentGpxTrack(PersistentGpxTrack value) {
        this.pGpxTrack = value;
        refreshView();
    }
}
