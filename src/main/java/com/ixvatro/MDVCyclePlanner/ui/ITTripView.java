/*
 * Renders one individual-transport trip into the it_trip_view layout. Each constructor inflates
 * the layout and caches its child views, setTrip validates and stores a trip and then redraws, and
 * refreshView fills the icon, thumbnail, label, distance, duration and description from the stored
 * trip. A thumbnail or description builder must be supplied before setTrip, or before a later
 * refreshView, to take effect, because both are read only during a redraw. refreshView passes the
 * view itself to the description builder, and setDescription is the public entry for putting text
 * into the description line.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ResourceBasedView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.text.DecimalFormat;

/**
 * Shows one individual-transport trip. setTrip ensures every partial trip shares one mot, so the
 * first partial trip supplies the icon, the fallback label and the mot for the duration estimate;
 * a trip without partial trips shows none of these.
 */
public class ITTripView extends ResourceBasedView {
    /**
     * Formats to at most one decimal, so 12345 m shows as "12.3" and 12000 m as "12", with no
     * trailing ".0".
     */
    private final DecimalFormat kilometerFormat = new DecimalFormat("#.#");

	private TextView tripDescription; // main line of trip description shown for
										// all mots
	private TextView tripLabel; 
	private TextView tripDistance;
	private TextView tripDuration;
	private TextView tripElevation;
	private ImageView tripIcon;
	private ImageView routeThumbnailIcon;
	/**
	 * Assigned only by setTrip; refreshView dereferences it without a null check, so a trip must
	 * be set before any redraw.
	 */
	private Trip trip;
	private TripView.TripViewIndivilualizationBuilder descriptionBuilder;
	/**
	 * Stays null until setRouteThumbnailImage is called; a null value makes the next refresh hide
	 * the thumbnail view.
	 */
	private Bitmap thumbnailImage = null;


	
    public ITTripView(Context context) {
        super(context);
        init(R.layout.it_trip_view);
    }

    public ITTripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.it_trip_view);
    }

    public ITTripView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.it_trip_view);
    }
    
	public Trip getTrip() {
		return this.trip;
	}
    
    @Override
    protected void init(int layoutResourceId) {
    	super.init(layoutResourceId);
    	
		tripIcon = (ImageView) this.findView(R.id.it_trip_icon);
		routeThumbnailIcon = (ImageView) this.findView(R.id.route_thumbnail);
		tripLabel = (TextView) this.findView(R.id.it_trip_label);
		tripDistance = (TextView) this.findView(R.id.it_trip_distance);
		tripDuration = (TextView) this.findView(R.id.it_trip_duration);
		tripElevation = (TextView)this.findViewById(R.id.it_trip_elevation);
		tripDescription = (TextView) this.findView(R.id.trip_description);
	
    }
    
	@Override
	protected void refreshView() {
		
		PartialTrip mainPartialTrip = this.trip.getPartialTripCount() > 0 ? this.trip.getPartialTrip(0) : null;
		
		if (tripIcon != null && mainPartialTrip != null) {
			// The icon key is "mot" followed by the mot number, e.g. mot 3 gives the key "mot3".
			Bitmap bm = ImageHelper.getBitmap(getContext(), "mot"+ mainPartialTrip.getMot());
			tripIcon.setImageBitmap(bm);
		}
		
		// A set thumbnail is made visible; without one the view is set to GONE, so it takes no
		// layout space.
		if (routeThumbnailIcon != null && thumbnailImage!=null) {
			routeThumbnailIcon.setVisibility(View.VISIBLE);
			routeThumbnailIcon.setImageBitmap(thumbnailImage);
		}
		else if(thumbnailImage==null){
			routeThumbnailIcon.setVisibility(View.GONE);
		}
		
		if (tripLabel != null) {
			// An explicit trip label takes precedence; otherwise the localized name of the first
			// partial trip's mot is shown.
			if(trip.getLabel()!=null){
				tripLabel.setText(trip.getLabel());
			}
			else if(mainPartialTrip != null){
				tripLabel.setText(I18n.getMot(mainPartialTrip.getMot()));
			}
		}
		
		
		//sum up the trip elements
		double totalLength = trip.getTotalLength();
		//unspecified distance, try to calculate it instead
		if(totalLength == 0){
			for(PartialTrip p : trip.getPartialTrips()){
				totalLength = totalLength + (double)p.getITDistance();
			}
		}
		

		

		if (tripDistance != null) {
			tripDistance.setText(kilometerFormat.format(totalLength/1000.0D) + " km");
		}
		
		if(tripDuration!=null){
			// When the realtime arrival and departure stamps are equal, the duration is estimated
			// from the total length computed above and the first partial trip's mot.
			long duration = trip.getRealtimeArrivalStamp() - trip.getRealtimeDepartureStamp();
			if(duration==0 && mainPartialTrip != null){
				duration = Trip.estimateDuration(totalLength, mainPartialTrip.getMot());
			}
			tripDuration.setText(DateTimeHelper.getDurationString(duration, false));
		}

		
		if (tripDescription != null) {
			// The builder receives the whole view rather than a string, so it decides what the
			// description line shows.
			if(descriptionBuilder!=null && trip!=null){
				descriptionBuilder.setTripDescription(this);
			}
		}
		
		
	}
	
	public void setDescription(String description){
		// Null or empty text hides the description line; any other text is parsed as HTML, so
		// markup is rendered rather than shown literally.
		if(description!=null&&description.length()!=0){
			tripDescription.setText(Html.fromHtml(description));
			tripDescription.setVisibility(View.VISIBLE);
		}
		else{	
			tripDescription.setVisibility(View.GONE);
		}
	}
	

	
	public void setDescriptionBuilder(TripView.TripViewIndivilualizationBuilder b){
		this.descriptionBuilder = b;
	}
	
	public void setRouteThumbnailImage(Bitmap bm) {
		this.thumbnailImage = bm;
	}
	
	
	public void setTrip(Trip trip) {
		// Both checks run before the trip is stored, so a rejected trip leaves the previously
		// shown trip and its display unchanged.
		if(trip.isIndividualTransportTrip() == false){
			throw new IllegalArgumentException("Trip must be an IT trip!");
		}
		else{
			// -1 means no mot seen yet; every later partial trip must match the first one, e.g.
			// mots 5, 5, 6 throw at the third partial trip.
			int currentMOT = - 1;
			for(PartialTrip p : trip.getPartialTrips()){
				if(currentMOT !=-1 && p.getMot()!=currentMOT ){
					throw new IllegalArgumentException("Trip must have only one MOT!");
				}
				else{
					currentMOT = p.getMot();
				}
			}
		}
		this.trip = trip;
		this.refreshView();
	}

	
	public interface ITTripViewButtonClickListener {
		public void onButtonClicked(int buttonId);
	}



}
