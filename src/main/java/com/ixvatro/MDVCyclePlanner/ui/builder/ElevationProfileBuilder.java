/*
 * Loads a trip's elevation profile and puts it into an elevation overlay. requestElevationProfile
 * builds an elevation profile command for the trip's session, request and result index, sizes the
 * image from the route length within the screen and GL texture limits, and starts it; the data or
 * a failure code goes to an ElevationProfileListener. The loaded ElevationData can then be shown
 * with createElevationOverlayView, or with fillElevationOverlayView for an overlay that already
 * exists.
 */
package com.ixvatro.MDVCyclePlanner.ui.builder;

import android.content.Context;
import android.opengl.GLES10;
import android.view.Display;
import android.view.WindowManager;

import com.ixvatro.MDVCyclePlanner.ui.ElevationProfileOverlay;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.trip.TripRequestCommandElevationProfile;

public class ElevationProfileBuilder
{
	/**
	 * Callback for requestElevationProfile; on failure it gets the request's return code.
	 */
	public interface ElevationProfileListener
	{
		public void onElevationDataLoaded(ElevationData data);
		public void onElevationDataError(int errorCode);
	}
	
	public static ElevationProfileOverlay createElevationOverlayView(final Context context, final ElevationData data)
    {
		final ElevationProfileOverlay v = new ElevationProfileOverlay(context);
    	
		v.showPleaseWait();
		// The fill runs later, from the view's message queue; null data leaves the overlay without
		// a profile.
		v.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(data != null)
					fillElevationOverlayView(context, v, data);
			}
		});
		
		v.hidePleaseWait();
		return v;
    }

	/**
	 * Gives the overlay the profile's figures, image and axis; also for an overlay shown before
	 * its profile arrived.
	 */
	public static void fillElevationOverlayView(Context context, ElevationProfileOverlay v, ElevationData data)
	{
		v.addElevationData(data, 0);
		if(data.getElevationImage() != null)
			v.setElevationImage(context, data.getElevationImage(), 0);
		if(data.getElevationAxis() != null)
			v.setElevationAxis(context, data.getElevationAxis(), 0);
	}
	
	public static void requestElevationProfile(final Trip trip, final AppConfig.EfaConfig efa, final ElevationProfileListener listener, Context context)
	{
		// The trip result is identified by the trip's session id, request id and result index.
		TripRequestCommandElevationProfile rqc = new TripRequestCommandElevationProfile(trip.getSessionId(), trip.getRequestId(), trip.getResultIndex());
        
        // if set we use a special BaseUrl here,
        // otherwise we use the configured BaseUrl from the EfaConfig
        String baseUrl = (efa.TripRequest_BaseUrl != null)?efa.TripRequest_BaseUrl:efa.BaseUrl;
        rqc.setBaseUrl(baseUrl);
        rqc.setPermanentAdditionalParameterString(efa.TripRequestCommandElevationProfile_AdditionalParameters);

        
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
       
        //bei langen Strecken muss die Bildbreite höher eingestellt werden
        double ImageWidth = trip.getRouteLength()/10.0 * 2.0;

        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE,maxTextureSize,0);
        if (ImageWidth < display.getWidth())
        {
        	ImageWidth =  display.getWidth();
        }
        else if (ImageWidth > maxTextureSize[0] && maxTextureSize[0]>0)
        {
        	ImageWidth = maxTextureSize[0];
        }
        else if (maxTextureSize[0]==0)
        {
        	//keine system information über Max Texture size verfügbar
        	ImageWidth = 2*1024;
        }

        MDVLogger.d("ELEVATIONPROFILE", "ImageWidth:"+ImageWidth);
        // The image height is fixed at 300; the two -1 values are passed as they stand.
        rqc.setSize((int)ImageWidth, 300, -1, -1);
        rqc.setListener(new IHttpListener()
        {
        	@Override
			public void onAborted(HttpRequest request)
			{
				// With a null listener, failures and results are dropped.
				if(listener != null)
					listener.onElevationDataError(request.getReturnCode());
			}

			@Override
			public void onContentUpdate(HttpRequest request)
			{
			}

			@Override
			public void onResponseReceived(HttpRequest request)
			{
				// If the cast or getElevationData throws, the stack trace is printed and the listener
				// gets an error instead of the data.
				try
				{
	        		TripRequestCommandElevationProfile rhc = (TripRequestCommandElevationProfile) request;
	    			
	        		ElevationData elevationData  = rhc.getElevationData();
	        		if(listener != null)
	        			listener.onElevationDataLoaded(elevationData);
				}
				catch(Exception e) {
					e.printStackTrace();
					if(listener != null)
						listener.onElevationDataError(request.getReturnCode());
				}
			}
        });
        rqc.start();
	}
}
