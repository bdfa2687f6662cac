/*
 * Fills a trip's ticket line. With tickets, it shows the first ticket's formatted fare, optionally
 * prefixed by its units, and appends each bike day ticket. With none, public transport trips get a
 * no-tickets message or are hidden, and individual trips are hidden.
 */
package com.ixvatro.MVVCyclePlanner;

import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.TripCustomizer;

public class MVVCyclePlannerTripCustomizer extends TripCustomizer {
	
	
	@Override
	public void refreshTicketInfo(TextView textView,Trip trip){
		textView.setVisibility(View.VISIBLE);
		
		int ticketCount = trip.getTickets().size();
				
		String fareInfo = "";
						
		if(ticketCount>0){
			 Ticket firstTicket = trip.getTickets().get(0);
			 // A negative fare leaves fareInfo empty, yet bike day tickets are still appended,
			 // giving text that starts with " + ".
			 if(firstTicket.getFare()>=0f){					
				 if(AppConfig.getInstance().TripView_ShowTicketsUnitName){
					 String units = firstTicket.getUnits();
					 // Units "A" with fare "F" give "A / F  "; empty or null units give just "F
					 // ".
					 if(units!=null && units.length()>0)
						 units+=" / ";
					 else if(units==null)
						 units="";
					 fareInfo=units+firstTicket.getFormattedFare();
					 fareInfo+="  ";
				 }					 
				 else	
					 fareInfo=firstTicket.getFormattedFare();
				
				if(AppConfig.getInstance().TripView_ShowShoppingCartIcon){
					textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tripview_shopping_cart, 0);
				}
				
			}
			
			// day ticket for taking the bike along
			for(Ticket ticket:trip.getTickets()){
				 if(ticket.getKey().equals("TAGESKARTE_FAHRRAD"))
					fareInfo+=" + "+ticket.getFormattedFare()+" ("+I18n.getMot(107)+")";
			}
		}	
		else if(!trip.isIndividualTransportTrip() && trip.getTickets().size()==0){
			if(AppConfig.getInstance().TripView_ShowShoppingCartIcon){
				textView.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
				textView.setText(textView.getText()+"  ");
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.tripview_no_shopping_cart, 0);
				return;
			}
			else
				textView.setVisibility(View.GONE);				
		}
		else
			textView.setVisibility(View.GONE);						
		
		 // The hidden paths also reach this line and set the text to the empty string.
		 textView.setText(fareInfo);		 
	}
}
