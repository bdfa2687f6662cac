/*
 * Renders one tour as a list row. init looks up the child views once, and setTour stores the tour
 * and calls refreshView, which writes its values into them. The label, distance, duration, ascent,
 * descent, difficulty and source are each set or cleared on every refresh, so a reused row shows
 * none of the previous tour's values in these fields. The thumbnail is set separately through
 * setThumbnailImageUrl.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.ui.views.ResourceBasedView;

import java.text.DecimalFormat;

public class TourView extends ResourceBasedView {

    private Tour tour;

    private TextView tourLabel;
    private NetworkImageView thumbnail;

    private TextView distance;
    private TextView duration;
    private TextView ascent;
    private TextView descent;
    private TextView category;
    private TextView difficulty;
    private TextView tourSource;

    public TourView(Context context) {
        super(context);
        init(R.layout.tour_view);
    }

    public TourView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.tour_view);
    }

    public TourView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.tour_view);
    }

    @Override
    protected void init(final int layoutId) {
        super.init(layoutId);

        tourLabel = (TextView)findViewById(R.id.tour_label);
        thumbnail = (NetworkImageView)findViewById(R.id.thumbnail);
        distance = (TextView)findViewById(R.id.distance);
        duration = (TextView)findViewById(R.id.duration);
        ascent = (TextView)findViewById(R.id.ascent);
        descent = (TextView)findViewById(R.id.descent);
        category = (TextView)findViewById(R.id.category);
        difficulty = (TextView)findViewById(R.id.difficulty);
        tourSource = (TextView)findViewById(R.id.tour_source);
    }

    public Tour getTour() {
        return tour;
    }



    @Override
    protected void refreshView() {
        // With no tour set yet, the fields keep their inflated state.
        if (tour == null) {
            return;
        }

        tourLabel.setText(tour.getTitle());

        // A length of -1 clears the field. Otherwise the length is divided by 1000 and shown with
        // at most one decimal, so 12300 gives "12.3 km"; zero or other non-positive values print
        // "0 km".
        if (tour.getLength() != -1) {
            DecimalFormat kilometerFormat = new DecimalFormat("#.#");
            String distanceText = getContext().getString(R.string.outdoor_active_distance)+": ";
            if (tour.getLength()>0.0) {
                distanceText += kilometerFormat.format(Double.valueOf(tour.getLength()) / 1000.0) + " km";
            } else {
                distanceText += kilometerFormat.format((long)0) + " km";
            }
            distance.setText(distanceText);
        } else {
            distance.setText(null);
        }

        if (tour.getDuration() != -1) {
            String durationText = getContext().getString(R.string.outdoor_active_duration)+": ";
            // The duration is multiplied by 60 * 1000 first, so 45 goes in as 2,700,000.
            durationText += DateTimeHelper.getDurationString(tour.getDuration()*60*1000, true);
            duration.setText(durationText);
        } else {
            duration.setText(null);
        }

        if (tour.getAscent() != -1) {
            String ascentText = getContext().getString(R.string.outdoor_active_ascent)+": ";
            ascentText += tour.getAscent()+" m";
            ascent.setText(ascentText);
        } else {
            ascent.setText(null);
        }

        if (tour.getDescent() != -1) {
            String descentText = getContext().getString(R.string.outdoor_active_descent)+": ";
            descentText += tour.getDescent()+" m";
            descent.setText(descentText);
        } else {
            descent.setText(null);
        }

        // Only difficulties 1 to 3 have a label, looked up as "OutdoorActive.Difficulty." plus the
        // number; any other value clears the field.
        if (tour.getDifficulty()<=3&&tour.getDifficulty()>=1) {
            String difficultyText = getContext().getString(R.string.difficulty_label) + " ";
            difficultyText += I18n.get("OutdoorActive.Difficulty."+tour.getDifficulty());
            difficulty.setText(difficultyText);
        } else {
            difficulty.setText(null);
        }

        // A tour without a source hides the field, so a reused row drops the previous source.
        if (!"".equals(tour.getSourceName())) {
            tourSource.setText(tour.getSourceName());
            tourSource.setVisibility(VISIBLE);
        } else {
            tourSource.setVisibility(GONE);
        }
    }

    /**
     * Each call refreshes at once, so setting the same tour again simply rewrites the fields.
     */
    public void setTour(Tour tour) {
        this.tour = tour;
        refreshView();
    }

    public void setThumbnailImageUrl(String url, ImageLoader imageLoader) {
        // The NetworkImageView fetches through the given loader, so rows passed the adapter's
        // loader share its cache.
        thumbnail.setImageUrl(url,imageLoader);
    }
}
