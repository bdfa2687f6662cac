/*
 * Renders one saved trip as a list row, choosing between a public-transport style TripView and an
 * ITTripView for trips made with a single individual mode. init caches the child views once.
 * setPersistentTrip stores the trip and calls refreshView, which rebuilds the label, the line
 * chips in the row's FlowLayout and the saved date and time on every call, because the adapter
 * reuses rows for different trips. A THEMED_ROUTE flag in the metadata skips the label, the line
 * chips and the saved timestamp.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ImageWithNameView;
import com.ixvatro.efa.ui.views.ResourceBasedView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.ArrayList;

public class PersistentTripView extends ResourceBasedView {

    private TextView tripLabel;
    private TripView tripView = null;
    private ITTripView itTripView = null;
    private FlowLayout lineList;
    private PersistentTrip persistentTrip = null;
    private boolean isOfflineAvailable;
    private TextView savedDate;
    private TextView savedTime;

    public PersistentTrip getPersistentTrip() {
        return persistentTrip;
    }

    public PersistentTripView(Context context) {
        super(context);
        init(R.layout.persistent_trip_view);
    }

    public PersistentTripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.persistent_trip_view);
    }

    public PersistentTripView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(R.layout.persistent_trip_view);
    }

    @Override
    protected void init(int viewResourceId) {
        super.init(viewResourceId);

        tripLabel = (TextView) findView(R.id.persistent_trip_label);
        lineList = (FlowLayout) findViewById(R.id.lines_group);
        tripView = (TripView)findView(R.id.pt_trip_view);
        itTripView = (ITTripView)findView(R.id.it_trip_view);
        savedDate = (TextView)findView(R.id.saved_date);
        savedTime = (TextView) findView(R.id.saved_time);
    }

    @Override
    protected  void refreshView(){
        // With no trip set, nothing is drawn.
        if(this.persistentTrip == null)
            return;

        boolean isTheme = false;
        Trip trip = persistentTrip.getTrip();
        // Trips without metadata or without a THEMED_ROUTE entry are treated as not themed.
        if(this.persistentTrip.getMetaData() != null && this.persistentTrip.getMetaData().get("THEMED_ROUTE") != null){
            isTheme = (boolean)this.persistentTrip.getMetaData().get("THEMED_ROUTE");
        }

        if(this.tripLabel != null  && !isTheme) {
            String label = "";

            // Example: origin A, destination B and via indices [1, 2] give "A - B", a line break,
            // the via header and "C - D", where C and D are the origins of partial trips 1 and 2.
            if (trip.getPartialTrips().size() != 0) {
                label += trip.getOrigin().getFullName() + " - " + trip.getDestination().getFullName();
                if (trip.getViaIndices().size() != 0) {
                    label += "<br/>" + getResources().getString(R.string.via_header_text) + " ";
                    for (int i = 0; i < trip.getViaIndices().size(); i++) {
                        PartialTrip pt = trip.getPartialTrip(trip.getViaIndices().get(i));
                        if (i != 0)
                            label += " - ";
                        label += pt.getOrigin().getFullName();
                    }
                }
            }

            // When no partial trips produced text, the label is empty after removing dashes and
            // spaces, so the trip's own label is used if it has one.
            if(label.replaceAll("-","" ).trim().equals("") &&
                    persistentTrip.getTrip().getLabel() != null && !persistentTrip.getTrip().getLabel().equals("")){
                label = persistentTrip.getTrip().getLabel();
            }

            // fromHtml turns the <br/> into a line break.
            tripLabel.setText(Html.fromHtml(label));
            tripLabel.setVisibility(VISIBLE);
        }

        // The icon inside the ITTripView is hidden on every refresh, whichever branch follows.
        itTripView.findViewById(R.id.it_trip_icon).setVisibility(GONE);

        // Public-transport trips and trips mixing several modes take the TripView branch, and the
        // rest take the ITTripView branch.
        if(persistentTrip.getTrip().isIndividualTransportTrip() == false || persistentTrip.getTrip().containsDifferentMots()){
            tripView.setVisibility(VISIBLE);
            itTripView.setVisibility(GONE);
            tripView.hideDate = true;
            tripView.showDateIfTripIsNotToday = true;
            tripView.setTrip(persistentTrip.getTrip());

            // TripView builds its own line chips, which are hidden there and moved into this row's
            // FlowLayout below.
            tripView.getLineList().setVisibility(GONE);

            if(this.lineList != null && tripView.getLineList() != null && !isTheme) {
                this.lineList.removeAllViews();

                // Children are copied first because removing them while walking the indexes would
                // shift later children and skip some.
                ArrayList<View> views = new ArrayList<View>();

                for(int i = 0; i< tripView.getLineList().getChildCount(); i++){
                    views.add(tripView.getLineList().getChildAt(i));
                }

                for(View innerView : views){
                    tripView.getLineList().removeView(innerView);
                    this.lineList.addView(innerView);
                }

                lineList.setVisibility(VISIBLE);
            }
        }
        else
        {
            // Fallback mode number used when the trip has no partial trips; otherwise the first
            // partial trip's mode is shown.
            int mot = 107;
            if(persistentTrip.getTrip().getPartialTrips().size() > 0) {
                PartialTrip pt = persistentTrip.getTrip().getPartialTrips().get(0);
                mot = pt.getMot();
            }

            tripView.setVisibility(GONE);
            itTripView.setVisibility(VISIBLE);
            itTripView.setRouteThumbnailImage(persistentTrip.getImage());
            itTripView.setTrip(persistentTrip.getTrip());

            if(this.lineList != null && tripView.getLineList() != null && !isTheme) {

                String lineName = "";
                this.lineList.removeAllViews();
                ImageWithNameView iwnv = new ImageWithNameView(this.getContext());

                iwnv.setTextSizeSP(16);
                iwnv.setTextColor(getContext().getResources().getColor(R.color.trip_view_mot_text_color));

                // The label is looked up as a string resource named "mot" plus the number, and
                // getIdentifier returns 0 when none exists, which leaves the name empty beside the
                // icon.
                int stringId = getContext().getResources().getIdentifier("mot" + Integer.toString(mot), "string", getContext().getPackageName());
                if(stringId > 0)
                    lineName = getContext().getResources().getString(stringId);

                iwnv.setLine(ImageHelper.getMotIcon(getContext(), mot), " " + lineName);

                this.lineList.addView(iwnv);

                lineList.setVisibility(VISIBLE);
            }

            if(findViewById(R.id.it_trip_label) != null && !isTheme){
                findViewById(R.id.it_trip_label).setVisibility(GONE);
            }

            if(findViewById(R.id.it_trip_mot) != null){
                ((TextView)findViewById(R.id.it_trip_mot)).setText(R.string.bike);
            }
        }

        // Themed trips leave the saved date and time views as they are.
        if(!isTheme) {
            if (this.persistentTrip.getMetaData() != null && this.persistentTrip.getMetaData().get("DATETIME_SAVED") != null) {
                // Shown again on a reused row that hid them for a trip without the timestamp.
                if (savedDate != null) {
                    // The stored value must be a Long, since it is cast before formatting.
                    savedDate.setText(DateTimeHelper.getDateString((long) this.persistentTrip.getMetaData().get("DATETIME_SAVED"), "dd.MM.yyyy"));
                    savedDate.setVisibility(VISIBLE);
                }
                if (savedTime != null) {
                    savedTime.setText(DateTimeHelper.getDateString((long) this.persistentTrip.getMetaData().get("DATETIME_SAVED"), "HH:mm"));
                    savedTime.setVisibility(VISIBLE);
                }
            } else {

                // Without a DATETIME_SAVED entry both views are hidden rather than left showing a
                // previous trip's time.
                if (savedDate != null)
                    savedDate.setVisibility(GONE);
                if (savedTime != null)
                    savedTime.setVisibility(GONE);
            }
        }
    }

    /**
     * The builder goes to both child views, since refreshView may show either of them.
     */
    public void setDescriptionBuilder(TripView.TripViewIndivilualizationBuilder descriptionBuilder){
        if(itTripView != null)
            itTripView.setDescriptionBuilder(descriptionBuilder);
        if(tripView != null)
            tripView.setDescriptionBuilder(descriptionBuilder);
    }

    /**
     * Replacing the trip redraws the whole row at once.
     */
    public void setPersistentTrip(PersistentTrip persistentTrip, boolean isOfflineAvailable) {
        this.persistentTrip = persistentTrip;
        this.isOfflineAvailable = isOfflineAvailable;
        refreshView();
    }
}
