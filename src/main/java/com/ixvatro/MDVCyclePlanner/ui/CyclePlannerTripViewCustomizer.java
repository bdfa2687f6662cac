/*
 * Fills a trip view's distance and duration from the segments with mot 107 only, treating route
 * lengths as metres.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.TripViewCustomizer;

import java.text.DecimalFormat;
import java.util.Map;

public class CyclePlannerTripViewCustomizer extends TripViewCustomizer
{
	@Override
	public void refreshView()
	{
		Map< Integer, Double > motLengths = getTripView().getTrip().calculateMotRouteLengths();

		// A missing key counts as 0.
		double cycleLength = motLengths.containsKey( 107 ) ? motLengths.get( 107 ) : 0;

		if( getTripView().findViewById( R.id.it_trip_distance ) != null )
		{
			// With no mot 107 length the whole distance row is hidden and the method returns, so
			// the duration is not set either.
			if( cycleLength == 0 )
			{
				( (ViewGroup)getTripView().findViewById( R.id.it_trip_distance ).getParent() ).setVisibility( View.GONE );
				return;
			}
			else
			{
				// Metres to kilometres with one decimal; 2560 gives "2.6 km".
				String distance = new DecimalFormat( "#0.0" ).format( cycleLength * 0.001 ) + " km";

				( (TextView)getTripView().findViewById( R.id.it_trip_distance ) ).setText( distance );
			}
		}

		if( getTripView().findViewById( R.id.it_trip_duration ) != null )
		{
			TextView tvDuration = ( (TextView)getTripView().findViewById( R.id.it_trip_duration ) );

			// duration of trip
			long duration = 0;
			for( PartialTrip partialTrip : getTripView().getTrip().getPartialTrips() )
			{
				// Only segments with both stamps set are summed.
				if( partialTrip.getMot() == 107 && partialTrip.getArrivalStamp() > 0 && partialTrip.getDepartureStamp() > 0 )
				{
					duration += ( partialTrip.getArrivalStamp() - partialTrip.getDepartureStamp() );
				}
			}
			// With no usable stamps, the duration is estimated from the mot 107 length.
			if( duration == 0 )
				duration = Trip.estimateDuration( cycleLength, 107 );

			tvDuration.setText( DateTimeHelper.getDurationString( duration, true ) );
		}

	}
}
