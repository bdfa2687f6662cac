/*
 * Shares trips by email. share builds the subject from the first trip's origin, destination and
 * via stops, renders every trip given to setTrips as HTML for the body, and opens a chooser for an
 * ACTION_SEND intent. setContext and setTrips must both be called before share, because share
 * reads both.
 */
package com.ixvatro.MDVCyclePlanner.sharing.cycle;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.sharing.ShareableContentProvider;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.List;

public class CycleEmailProvider implements ShareableTripProvider {

    private Context context;
    private List<Trip> trips;

    /**
     * Joins each trip's HTML in list order. Only the first trip gets true for the flag, so
     * anything tied to that flag appears once. Returns null when the list is null or empty.
     */
    private String createContent() {
        if (trips==null || trips.size()==0) return null;

        String content="";

        for (int i=0;i<trips.size();i++) {
            boolean isFirstOne = (i==0);
            content += trips.get(i).toHTML(getContext(), isFirstOne);
        }

        return content;
    }

    public Context getContext() {
        return context;
    }

    public List<Trip> getTrips() {
        return trips;
    }

    @Override
    public ShareableContentProvider.ShareableContentProviderType getType() {
        return ShareableContentProvider.ShareableContentProviderType.ShareTripEmail;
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
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/html");

            // A null or empty trip list throws here, and the catch below turns that into a false
            // result.
            Trip trip = trips.get(0);

            String subject = getContext().getResources().getString(R.string.share_trips_email_header);
            subject = subject.replaceAll("-ORIGIN-", trip.getOrigin().getFullName());
            subject = subject.replaceAll("-DESTINATION-", trip.getDestination().getFullName());
            // Via names are the origins of the partial trips at each via index, joined by " - "
            // after the localized via word; vias A and B give "- via A - B".
            if (trip.getViaIndices().size() > 0) {
                String viaText = "- "+context.getResources().getString(R.string.via)+" ";
                for (int i = 0; i < trip.getViaIndices().size(); i++) {
                    PartialTrip pt = trip.getPartialTrip(trip.getViaIndices().get(i));
                    if (i != 0) viaText += " - ";
                    viaText += pt.getOrigin().getFullName();
                }
                subject = subject.replaceAll("<VIA>", viaText);
            } else {
                // With no vias the placeholder is removed so it never shows in the subject.
                subject = subject.replace("<VIA>", "");
            }

            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(createContent()));
            context.startActivity(Intent.createChooser(intent, "Send mail..."));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reports false even though createContent joins every trip in the list.
     */
    public boolean areMultipleTripsSupported() {
        return false;
    }
}
