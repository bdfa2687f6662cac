/*
 * Adjusts a trip event row after the base view is set up. If there is no distance text, or the
 * action starts with the lower-cased arrive or destination phrase, the action text gets a capital
 * first letter; otherwise the distance text does. For events with mot 107 the realtime text,
 * realtime icon and date are hidden.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.view.View;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ui.views.trip.TripEventViewCustomizer;

public class CyclePlannerTripEventViewCustomizer extends TripEventViewCustomizer
{
	@Override
	public void refreshView()
	{

		// Nothing is done before a view is attached.
		if( tripEventView == null )
			return;

		// capitalize action or distance text
		String tripAction = tripEventView.getActionName().getText().toString();
		if( tripEventView.getDistance().getText().length() == 0 || tripAction.startsWith( I18n.getTripAction( TripEvent.Action.CYCLING_ARRIVE).toLowerCase() ) || tripAction.startsWith( I18n.getTripAction( TripEvent.Action.REACHED_DESTINATION).toLowerCase() ) )
		{
			// Text of one character is left as it is; "turn left" becomes "Turn left".
			if( tripAction.length() > 1 )
				tripAction = tripAction.substring( 0, 1 ).toUpperCase() + tripAction.substring( 1 );
			tripEventView.getActionName().setText( tripAction );
		}
		else
		{
			if( tripEventView.getDistance().getText().length() > 0 )
			{
				String distance = tripEventView.getDistance().getText().toString();
				if( distance.length() > 1 )
					distance = distance.substring( 0, 1 ).toUpperCase() + distance.substring( 1 );
				tripEventView.getDistance().setText( distance );
			}
		}

		if( tripEvent.getMot() == 107 )
		{
			if( tripEventView.getRealtimeText() != null )
				tripEventView.getRealtimeText().setVisibility( View.GONE );
			if( tripEventView.getRealtimeIcon() != null )
				tripEventView.getRealtimeIcon().setVisibility( View.GONE );
			if( tripEventView.getDate() != null )
				tripEventView.getDate().setVisibility( View.GONE );
		}
	}
}
