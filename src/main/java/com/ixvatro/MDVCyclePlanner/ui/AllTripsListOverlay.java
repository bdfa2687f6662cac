/*
 * Shows the saved predefined trips and, when the config enables it, a search panel for tours that
 * are fetched over HTTP. init inflates the layout, restores cached category and region lists from
 * the app preferences, and wires up the filter, reset and search buttons. onComingToFront fills
 * the featured list and asks the server for fresh categories and regions. Each HTTP callback posts
 * its map or adapter changes through UI.post. The two selection maps and maxDistance/maxRise are
 * shared by the dialogs, the button labels and the tours request filter.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.MDVCyclePlanner.model.PersistentCycleRoute;
import com.ixvatro.MDVCyclePlanner.model.PersistentTripManager;
import com.ixvatro.MDVCyclePlanner.ui.dialog.OutdoorActiveRegionSelectionDialog;
import com.ixvatro.MDVCyclePlanner.ui.dialog.OutdoorActiveTourSelectionDialog;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.efa.basic.outdooractive.Category;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.http.outdooractive.OutdoorActiveCategoriesRequest;
import com.ixvatro.efa.http.outdooractive.OutdoorActiveRegionsRequest;
import com.ixvatro.efa.http.outdooractive.OutdoorActiveTourDetailsRequest;
import com.ixvatro.efa.http.outdooractive.OutdoorActiveToursRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AllTripsListOverlay extends OverlayView implements View.OnClickListener, IHttpListener,
		OutdoorActiveTourSelectionDialog.TourSelectionListener,
		OutdoorActiveRegionSelectionDialog.OutdoorActiveRegionSelectionListener,
		PersistentTripManager.OnPredefinedTripsInitialisedListener
{

	private TripView.TripViewIndivilualizationBuilder descriptionBuilder;
	private ListView listView;
	private PersistentCycleRouteListAdapter ptAdapter;
	private TourListAdapter tourListAdapter;

	/**
	 * Created once and reused for every page; isActive() keeps a new page request from starting
	 * while one is still running.
	 */
	private OutdoorActiveToursRequest request;
	private LinearLayout outdoorActiveContainer;
	private TextView whatToursButton;
	private TextView whereButton;
	private Button resetButton;
	private Button sendRequestButton;
	/**
	 * Maps each category to whether it is selected. LinkedHashMap keeps insertion order, so the
	 * button label lists categories in that order.
	 */
	private LinkedHashMap< Category, Boolean > categories = new LinkedHashMap< Category, Boolean >();
	/**
	 * -1 means no limit; the button label and the reset handler both treat -1 as unset.
	 */
	private int maxDistance = -1;
	private int maxRise = -1;
	/**
	 * Stays null until setPersistentTripManager is called; onComingToFront, onGoingInBackground
	 * and showFeaturedList all dereference it, so it must be set before the overlay is shown.
	 */
	private PersistentTripManager persistentTripManager = null;
	private LinkedHashMap< Region, Boolean > regions = new LinkedHashMap< Region, Boolean >();
	/**
	 * Zero-based page passed to request.start. It goes up by one after each tours response and is
	 * set back to 0 when a new search starts.
	 */
	private int outDoorActiveCurrentPage = 0;

	public AllTripsListOverlay( Context context )
	{
		super( context );
		init( R.layout.all_trips_list_overlay );
	}

	public AllTripsListOverlay( Context context, int mLayoutResID )
	{
		super( context );
		init( mLayoutResID );
	}

	public AllTripsListOverlay( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init( R.layout.all_trips_list_overlay );
	}

	public AllTripsListOverlay( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		init( R.layout.all_trips_list_overlay );
	}

	@Override
	public String getLabel()
	{
		return getContext().getString( R.string.overlay_trip_list );
	}

	/**
	 * Builds the label from the active filters in a fixed order: distance, then rise, then
	 * selected categories. Example: maxDistance 50, maxRise -1 and one selected category "X" give
	 * "<max distance>: 50 km, X". With nothing set, the label is the "all" string.
	 */
	private void updateWhatToursButtonText()
	{
		boolean somethingSelected = false;
		for( boolean val : categories.values() )
		{
			if( val )
			{
				somethingSelected = true;
				break;
			}
		}
		String text = "";
		if( maxRise != -1 || maxDistance != -1 || somethingSelected )
		{
			if( maxDistance != -1 )
				text = getResources().getString( R.string.outdoor_active_max_distance ) + ": " + maxDistance + " km";
			if( maxRise != -1 )
			{
				// A separator is added only once text is non-empty, so the label never starts with
				// a comma.
				if( !"".equals( text ) )
					text += ", ";
				text += getResources().getString( R.string.outdoor_active_max_rise );
				text += ": " + maxRise + " m";
			}
			for( Map.Entry< Category, Boolean > entry : categories.entrySet() )
			{
				if( entry.getValue() )
				{
					if( !"".equals( text ) )
						text += ", ";
					text += entry.getKey().getName();
				}
			}

		}
		else
			text = getContext().getResources().getString( R.string.all );
		whatToursButton.setText( text );
	}

	/**
	 * Joins the titles of the selected regions in map order; with no selection the label falls
	 * back to the "all" string.
	 */
	private void updateWhereButtonText()
	{
		String text = "";
		for( Map.Entry< Region, Boolean > entry : regions.entrySet() )
		{
			if( entry.getValue() )
			{
				if( !text.equals( "" ) )
					text += ", ";
				text += entry.getKey().getTitle();
			}
		}
		if( "".equals( text ) )
			text = getContext().getResources().getString( R.string.all );
		whereButton.setText( text );

	}

	/**
	 * Runs from each constructor. The outdoor widgets are looked up only when the config flag is
	 * on and the layout has the container, so otherwise whatToursButton and whereButton stay null,
	 * which onAborted checks for.
	 */
	protected void init( int mLayoutResID )
	{
		setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT ) );

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(mLayoutResID, null);
		addView(view);

		request = new OutdoorActiveToursRequest( this, 20 );

		// Constructors run before any setter, so descriptionBuilder is still null here;
		// setDescriptionBuilder replaces this adapter later.
		ptAdapter = new PersistentCycleRouteListAdapter( getContext(), R.style.EfaView, this, descriptionBuilder );
		tourListAdapter = new TourListAdapter( getContext(), R.style.EfaView, this );

		listView = (ListView) findViewById( R.id.persistent_trips_list_view );

		outdoorActiveContainer = (LinearLayout) findViewById( R.id.outdoor_active_container );

		if( CyclePlannerConfig.getInstance().AllTrips_EnableOutdoorActive )
		{


			if( outdoorActiveContainer != null )
			{
				outdoorActiveContainer.setVisibility( View.VISIBLE );
				Gson gson = new Gson();

				// load categories
				if( ProfileManager.getInstance().getAppPreferences().contains( "OutdoorActive.Categories" ) )
				{
					// The cached list replaces any entries, and every category starts unselected.
					categories.clear();
					try
					{
						// The anonymous TypeToken subclass captures the generic element type,
						// which Gson needs because it is erased at runtime.
						Type t = new TypeToken< ArrayList< Category >>() {}.getType();
						ArrayList< Category > loadedCategories = gson.fromJson(
								ProfileManager.getInstance().getAppPreferences().getString( "OutdoorActive.Categories",
										"" ), t );
						if( loadedCategories != null )
						{
							for( Category c : loadedCategories )
								categories.put( c, false );
						}
					}
					catch( JsonParseException e )
					{
						// Malformed JSON leaves the map empty and init carries on; a later
						// categories response refills it.
						e.printStackTrace();
					}
				}
				whatToursButton = (TextView) findViewById( R.id.categories_button );
				whatToursButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v )
					{
						new OutdoorActiveTourSelectionDialog( getContext(), AllTripsListOverlay.this ).show( maxDistance,
								maxRise, categories );
					}
				} );
				updateWhatToursButtonText();

				// load regions
				if( ProfileManager.getInstance().getAppPreferences().contains( "OutdoorActive.Regions" ) )
				{
					try
					{
						Type t = new TypeToken< ArrayList< Region >>() {}.getType();
						ArrayList< Region > loadedRegions = gson.fromJson(
								ProfileManager.getInstance().getAppPreferences().getString( "OutdoorActive.Regions", "" ),
								t );
						if( loadedRegions != null )
						{
							for( Region r : loadedRegions )
								regions.put( r, false );
						}
					}
					catch( JsonParseException e )
					{
						e.printStackTrace();
					}
				}

				whereButton = (TextView) findViewById( R.id.regions_button );
				whereButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v )
					{
						new OutdoorActiveRegionSelectionDialog( getContext(), AllTripsListOverlay.this )
								.show( regions );
					}
				} );
				updateWhereButtonText();

				resetButton = (Button) findViewById( R.id.reset_button );
				resetButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v )
					{
						// Clears every filter without sending a request, then shows the featured
						// list again in place of the tour results.
						maxDistance = -1;
						maxRise = -1;
						// Putting a new value for an existing key is not a structural change, so
						// calling put while iterating keySet does not throw
						// ConcurrentModificationException.
						for( Category c : categories.keySet() )
						{
							categories.put( c, false );
						}
						updateWhatToursButtonText();
						for( Region r : regions.keySet() )
						{
							regions.put( r, false );
						}
						updateWhereButtonText();
						showFeaturedList();
					}
				} );

				sendRequestButton = (Button) findViewById( R.id.search_button );
				sendRequestButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v )
					{
						// Taps are ignored while a page is loading. A new search starts at page 0
						// with an emptied result list.
						if( !request.isActive() )
						{
							outDoorActiveCurrentPage = 0;
							tourListAdapter.clear();
							sendOutdoorActiveToursRequest();
						}
					}
				} );
			}
		}
	}

	@Override
	public void onClick( View v )
	{
		// Rows built by the adapters use this overlay as their listener. A trip row becomes a
		// LOAD_PERSISTENT_TRIP command, and a tour row first fetches the tour details. Any other
		// Button fetches the current page with the current filter; the page counter and the list
		// are not reset, so results are appended.
		if( v instanceof PersistentTripView )
		{
			PersistentTripView ptv = (PersistentTripView) v;
			if( getOverlayListener() != null )
			{
				Command loadTrip = new Command( "LOAD_PERSISTENT_TRIP" );
				loadTrip.setParameter( "TRIP", ptv.getPersistentTrip() );
				getOverlayListener().onCommandTriggered( this, loadTrip );
			}
		}
		else if( v instanceof TourView )
		{
			Tour t = ( (TourView) v ).getTour();
			// The dialog is hidden in onAborted or in the tour details branch of
			// onResponseReceived.
			showProgressDialog();
			new OutdoorActiveTourDetailsRequest( AllTripsListOverlay.this, t ).start();
		}
		else if( v instanceof Button )
		{
			if( !request.isActive() )
			{
				sendOutdoorActiveToursRequest();
			}
		}
	}

	@Override
	public void onComingToFront()
	{
		super.onComingToFront();
		// The featured list is set only the first time, while no adapter is attached; on later
		// shows the list last displayed, featured or tours, is kept.
		if( listView.getAdapter() == null )
		{
			showFeaturedList();
			postInvalidate();
		}
		// Registered only while the overlay is in front and cleared in onGoingInBackground, so
		// initialisation refreshes the list only while it is visible.
		persistentTripManager.setOnPredefinedTripsInitialisedListener( this );

		if( CyclePlannerConfig.getInstance().AllTrips_EnableOutdoorActive )
		{
			// Sent on every show; the responses replace the cached maps and clear any selections.
			new OutdoorActiveCategoriesRequest( this ).start();
			new OutdoorActiveRegionsRequest( this ).start();
		}
	}

	@Override
	public void onGoingInBackground()
	{
		persistentTripManager.setOnPredefinedTripsInitialisedListener( null );
		super.onGoingInBackground();
	}

	@Override
	public void onAborted( HttpRequest request )
	{
		// The progress dialog is hidden whichever request was aborted.
		UI.post( new Runnable() {
			public void run()
			{
				hideProgressDialog();
			}
		} );

		if( request instanceof OutdoorActiveCategoriesRequest )
		{
			// A failed categories or regions request hides the row that holds its button. The cast
			// assumes that row is a LinearLayout.
			if( whatToursButton == null )
				return;
			UI.post( new Runnable() {

				@Override
				public void run()
				{
					( (LinearLayout) whatToursButton.getParent() ).setVisibility( View.GONE );
				}
			} );

		}
		else if( request instanceof OutdoorActiveRegionsRequest )
		{
			if( whereButton == null )
				return;
			UI.post( new Runnable() {

				@Override
				public void run()
				{
					( (LinearLayout) whereButton.getParent() ).setVisibility( View.GONE );
				}
			} );
		}

	}

	@Override
	public void onResponseReceived( final HttpRequest request )
	{

		if( request instanceof OutdoorActiveCategoriesRequest )
		{
			// The server list replaces the map and clears selections, on the UI thread, which alone
			// reads the map. It is also saved so the next init can fill the dialog before this
			// request returns.
			final OutdoorActiveCategoriesRequest categoriesRequest = (OutdoorActiveCategoriesRequest) request;
			UI.post( new Runnable() {

				@Override
				public void run()
				{
					categories.clear();
					for( Category c : categoriesRequest.getCategories() )
						categories.put( c, false );

					// save categories locally

					Gson gson = new Gson();
					String json = gson.toJson( categoriesRequest.getCategories() );
					ProfileManager.getInstance().getAppPreferences().edit().putString( "OutdoorActive.Categories", json )
							.commit();

					updateWhatToursButtonText();
				}
			} );
		}
		else if( request instanceof OutdoorActiveRegionsRequest )
		{
			final OutdoorActiveRegionsRequest regionsRequest = (OutdoorActiveRegionsRequest) request;
			// Sorts the list returned by getRegions by title before posting, so the map order and
			// the button label come out alphabetical.
			Collections.sort( regionsRequest.getRegions(), new Comparator< Region >() {
				public int compare( Region lhs, Region rhs )
				{
					return lhs.getTitle().compareTo( rhs.getTitle() );
				}
			} );

			UI.post( new Runnable() {

				@Override
				public void run()
				{
					// Replaced on the UI thread, which alone reads the map.
					regions.clear();
					for( Region r : regionsRequest.getRegions() )
						regions.put( r, false );

					// save regions locally

					Gson gson = new Gson();
					String json = gson.toJson( regionsRequest.getRegions() );
					ProfileManager.getInstance().getAppPreferences().edit().putString( "OutdoorActive.Regions", json ).commit();

					updateWhereButtonText();
				}
			} );
		}
		else if( request instanceof OutdoorActiveToursRequest )
		{
			final ArrayList< Tour > tours = ( (OutdoorActiveToursRequest) request ).getTours();
			UI.post( new Runnable() {

				@Override
				public void run()
				{
					// The first page switches the list from the featured adapter to the tour
					// adapter; later pages are appended to it.
					if( tourListAdapter != listView.getAdapter() )
					{
						listView.setAdapter( tourListAdapter );
					}
					tourListAdapter.addAll( tours );
					tourListAdapter.notifyDataSetChanged();

					// Counts the loaded pages, so the next request without a reset asks for the
					// following page.
					outDoorActiveCurrentPage++;
					hideProgressDialog();
				}
			} );
		}
		else if( request instanceof OutdoorActiveTourDetailsRequest )
		{
			final Tour tour = ( ( (OutdoorActiveTourDetailsRequest) request ).getTour() );
			UI.post( new Runnable() {
				@Override
				public void run()
				{
					// The detailed tour is handed on as a LOAD_TOUR command, and the progress
					// dialog shown by onClick is closed here.
					if( getOverlayListener() != null )
					{
						Command command = new Command( "LOAD_TOUR" );
						command.setParameter( "TOUR", tour );
						getOverlayListener().onCommandTriggered( AllTripsListOverlay.this, command );
						hideProgressDialog();
					}
				}

			} );
		}
	}

	@Override
	public void onContentUpdate( HttpRequest request )
	{

	}

	@Override
	public void onMaxDistanceChanged( int distance )
	{
		maxDistance = distance;
		updateWhatToursButtonText();
	}

	@Override
	public void onMaxRiseChanged( int rise )
	{
		maxRise = rise;
		updateWhatToursButtonText();
	}

	/**
	 * Finds the category by id, updates it and stops at the first match; an unknown id changes
	 * nothing.
	 */
	@Override
	public void onCategorySelectionChanged( String categoryId, Boolean active )
	{
		for( Category c : categories.keySet() )
		{
			if( c.getId().equals( categoryId ) )
			{
				categories.put( c, active );
				updateWhatToursButtonText();
				break;
			}
		}
	}

	@Override
	public void onRegionSelectionChanged( String regionId, Boolean active )
	{
		for( Region r : regions.keySet() )
		{
			if( r.getId().equals( regionId ) )
			{
				regions.put( r, active );
				updateWhereButtonText();
				break;
			}
		}
	}

	/**
	 * Passes only the selected categories and regions to the filter, as empty lists when none are
	 * selected, together with maxDistance and maxRise (-1 when unset). The page sent is the
	 * current value of outDoorActiveCurrentPage.
	 */
	private void sendOutdoorActiveToursRequest()
	{
		showProgressDialog();

		ArrayList< Category > activeCategories = new ArrayList< Category >();
		for( Category category : categories.keySet() )
		{
			if( categories.get( category ) )
				activeCategories.add( category );
		}

		ArrayList< Region > activeRegions = new ArrayList< Region >();
		for( Region r : regions.keySet() )
		{
			if( regions.get( r ) )
				activeRegions.add( r );
		}

		request.applyFilter( maxDistance, maxRise, activeCategories, activeRegions );
		request.start( outDoorActiveCurrentPage );

	}

	/**
	 * The featured list's adapter is made anew with the builder; showFeaturedList swaps it in.
	 */
	public void setDescriptionBuilder( TripView.TripViewIndivilualizationBuilder descriptionBuilder )
	{
		this.descriptionBuilder = descriptionBuilder;
		ptAdapter = new PersistentCycleRouteListAdapter( getContext(), R.style.EfaView, this, descriptionBuilder );
	}

	public void setPersistentTripManager( PersistentTripManager ptm )
	{
		persistentTripManager = ptm;
	}

	/**
	 * Puts the featured adapter back and loads the predefined trips sorted by save time. The
	 * adapter is refilled only when it reports a change; an empty trip list leaves the current
	 * rows as they are.
	 */
	protected void showFeaturedList()
	{
		if( ptAdapter != listView.getAdapter() )
		{
			listView.setAdapter( ptAdapter );
		}
		listView.setVisibility( View.VISIBLE );

		ArrayList< PersistentCycleRoute > pctrips = new ArrayList< PersistentCycleRoute >();

		pctrips.addAll( persistentTripManager.getPredefinedTrips( PersistentTripManager.PersistentTripSorting.BY_SAVE_TIMESTAMP ) );

		if( pctrips.size() > 0 )
		{
			if( ptAdapter.isUpdateRequired( pctrips ) )
			{
				ptAdapter.clear();
				ptAdapter.addAll( pctrips );
				ptAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPredefinedTripsInitialised()
	{
		// Posted to the UI thread because showFeaturedList changes the list view.
		UI.post( new Runnable() {

			@Override
			public void run()
			{
				showFeaturedList();
			}
		} );
	}

}
