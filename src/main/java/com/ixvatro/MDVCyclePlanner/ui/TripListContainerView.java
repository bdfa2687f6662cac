/*
 * Builds a vertical list of trip rows inside an inflated layout and keeps the Trip objects in a
 * parallel list for count and index lookups. The trip list and the empty flag change at once on
 * the calling thread. Every change to child views is posted through the UI handler and runs later,
 * in the order posted. A click on a row resolves its Trip and passes it, with the current
 * individualization builder, to the TripSelector.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.TripView;
import com.ixvatro.efa.ui.views.trip.TripView.TripViewIndivilualizationBuilder;

import java.util.ArrayList;

/**
 * Acts as the click listener of every row it creates, so all row clicks meet in onClick.
 */
public class TripListContainerView  extends FrameLayout implements View.OnClickListener {

	/**
	 * True from construction and after reset, false once addTrip has run.
	 */
	private boolean isEmpty = true;
	private TextView label;
	private LinearLayout pleaseWaitGroup;
	protected LinearLayout container;
	private Animation rotate;
	private int tripLayoutID = R.layout.trip_view; 
	/**
	 * A Handler made with no Looper argument binds to the thread that constructs this view; all
	 * view changes are posted to it.
	 */
	protected final Handler UI = new Handler();
	protected TripSelector selectionListener = null;
	/**
	 * Handed to rows as they are created, so setting it later changes only rows added afterwards;
	 * onClick passes whatever it holds at click time.
	 */
	private TripViewIndivilualizationBuilder tripViewIndividualizationBuilder = null;
	/**
	 * Kept in add order, so getTrip(i) is the i-th trip added since the last reset.
	 */
	private ArrayList<Trip> trips = new  ArrayList<Trip>();
	
	public interface TripSelector
	{
		 public void onTripSelected(Trip trip, TripViewIndivilualizationBuilder descriptionBuilder);
	}

	public TripListContainerView(Context context) {
		super(context);
		init(R.layout.trip_list_container);
	}
	

	public TripListContainerView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	public TripListContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.trip_list_container);
	}

	public TripListContainerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.trip_list_container);
	}


	/**
	 * The text view is attached to the container among the trip rows in posting order, but it is
	 * not added to trips, so getTripCount and getTrip ignore it.
	 */
	public void addMessage(final String message){
		final TextView textView = new TextView(this.getContext());
		textView.setText(message);
		  UI.post(new Runnable() {
				@Override
				public void run() {
				TripListContainerView.this.container.addView(textView);
				TripListContainerView.this.container.postInvalidate();
				TripListContainerView.this.postInvalidate();
				}
			});
	}
	
	
	private void init(int layoutID) {
		this.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addView(inflater.inflate(layoutID, null));
		this.label = (TextView) this.findViewById(R.id.container_label);
		this.pleaseWaitGroup = (LinearLayout) this.findViewById(R.id.please_wait_group);
		this.container = (LinearLayout) this.findViewById(R.id.container);
		this.rotate = AnimationUtils.loadAnimation(getContext(),R.anim.rotate_animation);
		this.postInvalidate();
	}
	

	public boolean isEmpty() {
		return isEmpty;
	}


	/**
	 * Only TripView and ITTripView rows yield a trip; a click from any other view leaves trip null
	 * and nothing is reported.
	 */
	@Override
	public void onClick(View v) {
		
			Trip trip = null;
			
			if(v instanceof TripView)
			{
				trip = ((TripView)v).getTrip();
			}
			
			if(v instanceof ITTripView)
			{
				trip = ((ITTripView)v).getTrip();	
				
			}
			
			if(this.selectionListener !=null && trip !=null)
			{
				this.selectionListener.onTripSelected(trip, this.getTripViewIndivilualizationBuilder());
			}
		
	}
	
	public void reset(){
		// The trips are dropped at once, as addTrip adds them at once: trips added right after a
		// reset must not be cleared by the posted part, which only removes the rows shown so far.
		trips.clear();
		isEmpty = true;
		  UI.post(new Runnable() {
				@Override
				public void run() {
					
					TripListContainerView.this.pleaseWaitGroup.setVisibility(View.VISIBLE); 
					TripListContainerView.this.container.removeAllViews();
					
					TripListContainerView.this.postInvalidate();
				}
		  });
	}
	
	public void setLabel(final String label){

		  UI.post(new Runnable() {
				@Override
				public void run() {
					// "-\n" is removed before "\n", so a hyphenated line break joins the word:
					// "Fahr-\nrad" becomes "Fahrrad". Other line breaks are simply dropped, so
					// "A\nB" becomes "AB".
					String text = label.replace("-\n", "");
					text = text.replace("\n", "");
					TripListContainerView.this.label.setText(text);
				}
		  });
	}

	/**
	 * The row view is built on the calling thread and only attached later by the posted runnable.
	 * isIT picks an ITTripView row instead of a TripView.
	 */
	public void addTrip(final Trip trip,final boolean isIT){
		
			View tempView;
			
			{
				if(isIT ){
					ITTripView itTripView = new ITTripView(this.getContext());
					if(this.tripViewIndividualizationBuilder!=null) itTripView.setDescriptionBuilder(this.tripViewIndividualizationBuilder);
					itTripView.setOnClickListener(this);
					itTripView.setTrip(trip);
					tempView = itTripView;
				}else{
					TripView tripView = new TripView(this.getContext());
					if(this.tripViewIndividualizationBuilder!= null) tripView.setDescriptionBuilder(this.tripViewIndividualizationBuilder);
					tripView.setOnClickListener(this);
					tripView.setTrip(trip);
					tempView = tripView;
				}
		}
		// The trip is recorded before its row is shown, so getTripCount counts it at once.
		this.trips.add(trip);
		
		this.isEmpty = false;
		final View tripView = tempView;
		UI.post(new Runnable() {
			@Override
			public void run() {
			TripListContainerView.this.container.addView(tripView);
			// Each row is followed by a separator, so n trips give 2n container children plus any
			// messages.
			TripListContainerView.this.container.addView(UIHelper.generateSeparatorView(TripListContainerView.this.getContext()));
			TripListContainerView.this.container.postInvalidate();
			TripListContainerView.this.postInvalidate();
			}
		});
	}


	public TripSelector getSelectionListener() {
		return selectionListener;
	}


	/**
	 * Posted like the other changes, so it takes effect in order after earlier posts such as those
	 * from reset.
	 */
	public void showPleaseWait(){
		  UI.post(new Runnable() {
				@Override
				public void run() {
					TripListContainerView.this.pleaseWaitGroup.setVisibility(View.VISIBLE);
					TripListContainerView.this.postInvalidate();
				}
		  });
		
	}

	public void hidePleaseWait(){
		  UI.post(new Runnable() {
				@Override
				public void run() {
					TripListContainerView.this.pleaseWaitGroup.setVisibility(View.GONE);
					TripListContainerView.this.postInvalidate();
				}
		  });
	
	}

	public void setSelectionListener(TripSelector selectionListener) {
		this.selectionListener = selectionListener;
	}


	public int getTripLayoutID() {
		return tripLayoutID;
	}


	public void setTripLayoutID(int tripLayoutID) {
		this.tripLayoutID = tripLayoutID;
	}


	public TripViewIndivilualizationBuilder getTripViewIndivilualizationBuilder() {
		return tripViewIndividualizationBuilder;
	}

	public void setTripViewIndivilualizationBuilder(
			TripViewIndivilualizationBuilder tripViewIndividualizationBuilder) {
		this.tripViewIndividualizationBuilder = tripViewIndividualizationBuilder;
	}
	
	public int getTripCount(){
		return this.trips.size();
	}
	
	/**
	 * An index outside 0 to getTripCount()-1 throws IndexOutOfBoundsException from the list.
	 */
	public Trip getTrip(int index){
		return this.trips.get(index);
	}
}
