/*
 * Shares trips as plain text through the device's SMS app. createContent runs formatTrip over each
 * trip in order. The first trip adds a heading with origin, destination and via stops, and every
 * trip adds a line with date, departure and arrival times and duration. share puts that text into
 * an ACTION_SEND intent, so context and trips must be set first.
 */
package com.ixvatro.MDVCyclePlanner.sharing.cycle;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.List;

public class CycleSMSProvider implements ShareableTripProvider {

    private Context context;
    private List<Trip> trips;

    /**
     * Returns null for a null or empty list, in which case share puts a null text extra on the
     * intent.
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

        // The heading reuses the email header resource, so both providers use the same
        // placeholders.
        if (isFirstOne) {
            String subject = getContext().getResources().getString(R.string.share_trips_email_header);
            subject = subject.replaceAll("-ORIGIN-", trip.getOrigin().getFullName());
            subject = subject.replaceAll("-DESTINATION-", trip.getDestination().getFullName());
            if (trip.getViaIndices().size() > 0) {
                // Via names go on a new line after the localized via word, joined by " - "; vias A
                // and B give a line break followed by "via A - B".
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

        // The date is prefixed only when the helper returns non-empty text, giving "date,
        // departure - arrival (duration):" followed by a blank line. All times use realtime
        // stamps.
        String departureDateString = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), null);
        if (departureDateString!=null&& !"".equals(departureDateString)) result += departureDateString+", ";
        result += DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(),context.getString(R.string.timeformat)) + " - ";
        result += DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(),context.getString(R.string.timeformat)) + " ("+DateTimeHelper.getDurationString(trip.getRealtimeDepartureStamp(),trip.getRealtimeArrivalStamp(),false) + "):\n";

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
        return ShareableContentProvider.ShareableContentProviderType.ShareTripSMS;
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

            String text = createContent();
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

            // When a default SMS app is known, the intent goes straight to that package. Otherwise
            // Android resolves the plain send intent itself, without a chooser title.
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
            if (defaultSmsPackage != null)
                sendIntent.setPackage(defaultSmsPackage);

            context.startActivity(sendIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports true, and createContent joins all trips into one message.
     */
    public boolean areMultipleTripsSupported() {
        return true;
    }
}
