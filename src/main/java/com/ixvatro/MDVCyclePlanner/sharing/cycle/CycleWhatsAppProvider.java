/*
 * Shares trips as plain text to WhatsApp with step-by-step detail. formatTrip writes the same
 * heading and time line as the SMS variant. It then walks the TripEvent list built from each trip
 * and adds times, action labels, locations, turn instructions and line names. share targets the
 * com.whatsapp package and wraps the intent in a chooser titled from I18n; context and trips must
 * be set before calling it.
 */
package com.ixvatro.MDVCyclePlanner.sharing.cycle;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.List;

public class CycleWhatsAppProvider implements ShareableTripProvider {

    private Context context;
    private List<Trip> trips;

    /**
     * Joins the formatted trips in list order, or returns null for a null or empty list.
     */
    private String createContent() {
        if (trips==null || trips.size()==0) return null;

        String content="";

        for (int i=0;i<trips.size();i++) {
            boolean isFirstOne = (i==0);
            content += formatTrip(trips.get(i), isFirstOne);
        }

        return content;
    }

    private String formatTrip(Trip trip, boolean isFirstOne) {
        String result="";

        // The heading is built only for the first trip, so several shared trips get a single
        // title.
        if (isFirstOne) {
            String subject = getContext().getResources().getString(R.string.share_trips_email_header);
            subject = subject.replaceAll("-ORIGIN-", trip.getOrigin().getFullName());
            subject = subject.replaceAll("-DESTINATION-", trip.getDestination().getFullName());
            if (trip.getViaIndices().size() > 0) {
                String viaText = "\n" + context.getResources().getString(R.string.via) + " ";
                for (int i = 0; i < trip.getViaIndices().size(); i++) {
                    PartialTrip pt = trip.getPartialTrip(trip.getViaIndices().get(i));
                    if (i != 0) viaText += " - ";
                    viaText += pt.getOrigin().getFullName();
                }
                subject = subject.replaceAll("<VIA>", viaText);
            } else {
                subject = subject.replace("<VIA>", "");
            }
            result += subject+"\n\n";
        }

        String departureDateString = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), null);
        if (departureDateString!=null&& !"".equals(departureDateString)) result += departureDateString+", ";
        result += DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(),context.getString(R.string.timeformat)) + " - ";
        result += DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(),context.getString(R.string.timeformat)) + " ("+DateTimeHelper.getDurationString(trip.getRealtimeDepartureStamp(),trip.getRealtimeArrivalStamp(),false) + "):\n";

        // Events come from TripEvent.generateFromTrip with false as the second argument. Each
        // event is rendered in order as a block of lines.
        List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip,false);

        for (int l=0;l<tripEvents.size();l++)
        {
            TripEvent tripEvent = tripEvents.get(l);
            // Events whose mot is 99 add no text at all.
            if (tripEvent.getMot()!= 99)
            {
                if (tripEvent.getAction()!= TripEvent.Action.EXIT_VEHICLE)
                    result+="";
                // A time of -1 means no time is printed. Otherwise the planned time, not the
                // realtime one, is printed before the action label.
                if (tripEvent.getTime()!=-1) {
                    result+=DateTimeHelper.getTimeString(tripEvent.getPlannedTime(), true, context.getString(R.string.timeformat)) + " ";
                }
                if (tripEvent.getAction()!=null)
                    result+=I18n.getTripAction(tripEvent.getAction())+"\n";
                // The location line is left out for ENTER_VEHICLE events, so a boarding event
                // shows only its action and line.
                if (tripEvent.getLocation()!=null && tripEvent.getLocation().getFullName()!=null && tripEvent.getAction()!= TripEvent.Action.ENTER_VEHICLE)
                    result+=tripEvent.getLocation().getFullName()+"\n";
                if (tripEvent.hasChildEvents()) {
                    result+="\n";
                    List<TripEvent> childEvents = tripEvent.getChildEvents();
                    // Only child events flagged as turn instructions are printed. Each is turned
                    // into text by the trip and followed by a blank line.
                    for (TripEvent tr : childEvents) {
                        if (tr.isTurnInstruction())
                        {
                            result+=trip.turnInstructionToText(tr.getActionName(),tr.getMot(),tr.getLocation(),tr.getDistance())+"\n\n";
                        }
                    }
                }

                String displayLineName = tripEvent.getDisplayLineName();
                if (displayLineName!=null && displayLineName.length()>0) {

                    String mot = I18n.getMot(tripEvent.getMot());
                    // The mode label is prefixed only when three things hold: I18n.getMot returns
                    // a real label rather than the number echoed back, the label is non-empty, and
                    // the line name does not already contain it. Label "Bus" with line "42" gives
                    // "Bus 42", while line "Bus 42" stays as it is.
                    if (!mot.equals(String.valueOf(tripEvent.getMot())) && mot.length()>0 && !displayLineName.contains(mot))
                    {
                        displayLineName = mot + " " + displayLineName;
                    }
                    result+=displayLineName;
                    // Direction text is appended after a space only when it is non-empty.
                    if (tripEvent.getTowardsText()!=null && tripEvent.getTowardsText().length()>0) {
                        result += " " + tripEvent.getTowardsText();
                    }
                    result+="\n";
                }

                if (tripEvent.getAction()!= TripEvent.Action.ENTER_VEHICLE)
                    result+="";
            }
        }

        // A trailing blank line separates consecutive trips in the joined message.
        result+="\n";

        return result;
    }

    public Context getContext() {
        return context;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    @Override
    public ShareableContentProvider.ShareableContentProviderType getType() {
        return ShareableContentProvider.ShareableContentProviderType.ShareTripWhatsApp;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setTrips(List<Trip> trips) {
        this.trips = trips;
    }

    @Override
    public boolean share() {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // Setting the package limits resolution to WhatsApp, which the sharing manager checks
            // is installed before offering this provider.
            sendIntent.setPackage("com.whatsapp");

            String text = createContent();

            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

            context.startActivity(Intent.createChooser(sendIntent, I18n.get("ShareTripWhatsApp")));
            return true;
        } catch (Exception e) {
            // Failures are printed and reported as false.
            e.printStackTrace();
            return false;
        }
    }

    public boolean areMultipleTripsSupported() {
        return true;
    }
}
