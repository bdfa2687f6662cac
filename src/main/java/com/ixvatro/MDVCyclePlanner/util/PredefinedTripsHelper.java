/*
 * Downloads themed routes one at a time and reports each one as a PersistentTrip.
 * loadPredefinedTripsFromServer fills a queue of route infos, a NetPathRequest is sent for the
 * head of that queue, and the response handler removes the head, stores and tags the trip, starts
 * an elevation request and then requests the next head. The head must stay in the queue while its
 * request runs, because the response handler reads index 0 to find the matching route info. The
 * listener gets one update per trip plus a second one after elevation data arrives, an error when
 * retries run out, and a finish call when the queue empties.
 */
package com.ixvatro.MDVCyclePlanner.util;

import com.ixvatro.MDVCyclePlanner.http.cycle.NetPathRequest;
import com.ixvatro.MDVCyclePlanner.http.cycle.ThemedRoutesResponseHandler.ThemedRouteInfo;
import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.TripMetaData;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequest;

import java.util.ArrayList;

//get Predefined Trips from webserver.
public class PredefinedTripsHelper implements IHttpListener {
	
	private ThemedRoutesListener listener;
	/**
	 * Queue of routes still to load; element 0 is the one whose request is in flight.
	 */
	private ArrayList<ThemedRouteInfo> remainingRouteInfos = new ArrayList<ThemedRouteInfo>();
	private ArrayList<ThemedRouteInfo> currentRouteInfos;
	
	/**
	 * Consecutive aborts for the current head, reset on each new load and after each response, so
	 * a route gets three retries, four attempts in all.
	 */
	private int updateRetryCount = 0;
	
	private ArrayList<PersistentTrip> trips = new ArrayList<PersistentTrip>();
	
	public PredefinedTripsHelper(ThemedRoutesListener listener){
		this.listener = listener;
	}
	
	/**
	 * Replaces any earlier queue. An empty list sends no request, so no finish callback ever
	 * fires.
	 */
	public synchronized void loadPredefinedTripsFromServer(ArrayList<ThemedRouteInfo> routeInfos){ 
		remainingRouteInfos.clear();
		remainingRouteInfos.addAll(routeInfos);
		updateRetryCount = 0;
		
		updateNextRoute();
	}
	
	protected synchronized void updateNextRoute(){
		if (remainingRouteInfos.size() > 0){
			
			// get predefined trip one by one
			ThemedRouteInfo nextRouteInfo = remainingRouteInfos.get(0);	
			// Only the head is requested; it is removed in onResponseReceived, not here.
			new NetPathRequest(this, nextRouteInfo.id).start();
		}
	}
	
	@Override
	public void onAborted(HttpRequest request) {
		// Aborts 1 to 3 resend the same head; the fourth abort reaches the error branch.
		if(updateRetryCount < 3){
			updateRetryCount++;
			updateNextRoute();
		}else{
			// On error the queue is left as it is and no further request is sent, so loading
			// stops.
			if(listener != null)
				listener.onThemedRoutesError();
		}
	}
	
	/**
	 * Runs on its own listener, so aborts are ignored and exceptions are only printed. On success
	 * the listener is told about the same trip again, now carrying elevation data and bitmaps
	 * loaded from the configured base URL plus the relative paths.
	 */
	protected void loadElevationProfile(final PersistentTrip pt, final String routeId) {
		new ElevationRequest(new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				try {
					// set data of elevation profile
					ElevationData current = ((ElevationRequest)request).getElevationData();
					pt.setElevationData(current);
					if(current.getElevationUrl() != null){
						String baseUrl = AppConfig.getInstance().CyclePaths_ImagesBaseUrl;
						if (current.getElevationUrl() != null)
							current.setElevationImage(ImageHelper.loadBitmap(baseUrl + current.getElevationUrl()));
						// The axis image is only loaded when the elevation URL is also present.
						if (current.getDdYAxisImage() != null)
							current.setElevationAxis(ImageHelper.loadBitmap(baseUrl + current.getDdYAxisImage()));
					} 
					// update the listeners
					if(listener != null)
						listener.onThemedRoutesUpdated(pt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAborted(HttpRequest request) {
				// silent fail
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}
		}, routeId).start();
	}
	
	
	@Override
	public void onResponseReceived(HttpRequest request) {
		if (request instanceof NetPathRequest){
			// 1) get a trip
			// 2) get the predefined trip one by one
			ThemedRouteInfo currentInfo = remainingRouteInfos.get(0);
			remainingRouteInfos.remove(0);
			PersistentTrip trip = ((NetPathRequest)request).getPersistentTrip();
			
			// A null trip still consumes its route info, and loading moves on with no update for
			// it.
			if (trip != null){
				// received trip is added to the list of trips
				trips.add(trip);
				// The elevation request runs asynchronously, so its update may arrive before or
				// after the one below.
				loadElevationProfile(trip, currentInfo.id); // get data from http server
				
				if(trip.getMetaData() == null)
					trip.setMetaData(new TripMetaData());
				trip.getMetaData().set("LastUpdate", DateTimeHelper.now());
				trip.getMetaData().set("image", currentInfo.image);
				
				if(listener != null)
					listener.onThemedRoutesUpdated(trip);
			}
			
			// Finish is reported once the queue is empty, even if some routes produced no trip.
			if (remainingRouteInfos.size() == 0){
				if(listener != null)
					listener.onThemedRoutesLoadingFinished();
			}else{
				// still trips in queue
				updateRetryCount = 0;
				updateNextRoute();
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}
	
	
	public interface ThemedRoutesListener{
		public void onThemedRoutesUpdated(PersistentTrip trip);
		public void onThemedRoutesError();
		public void onThemedRoutesLoadingFinished();
	}
}
