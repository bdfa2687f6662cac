package com.ixvatro.common.hermes;

import android.util.Log;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.http.coord.CoordRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches for additional entrances near a trip event by requesting entrances around a point
 * and matching them against the route points. Matching entrances are added to the trip event.
 */
public class AdditionalEntrancesFinder {

    /**
     * Handles the reply to one coordinate request and passes every found match to
     * setFoundEntrances for the trip event given at construction.
     */
    class CoordRequestListener implements IHttpListener {

        private final List<RoutePoint> routePoints;
        private final TripEvent tripEvent;

        CoordRequestListener(List<RoutePoint> rp, TripEvent te) {
            this.routePoints = rp;
            this.tripEvent = te;
        }

        @Override
        public void onResponseReceived(HttpRequest req) {
            List<Odv> foundEntrances = new ArrayList<>();
            // Any other request type yields an empty list, so setFoundEntrances still runs but
            // only logs and adds nothing.
            if (req instanceof CoordRequest) {
                for (Odv odv : ((CoordRequest)req).getFoundMatches())
                {
                    foundEntrances.add(odv.copy());
                }
            }
            setFoundEntrances(foundEntrances, tripEvent);
        }

        @Override
        public void onContentUpdate(HttpRequest req) {
            //nothing to do here
        }

        @Override
        public void onAborted(HttpRequest req) {
            //nothing to do here
        }
    }

    private final static String LOG_TAG = "AdditionalEntranceFinder";
    private final List<RoutePoint> routePoints;

    /**
     * Constructs a Finder instance
     * @param rp the route points the found entrances are matched against
     */
    public AdditionalEntrancesFinder(List<RoutePoint> rp) {
        this.routePoints = rp;
    }

    /**
     * This finds additional entrances for the given TripEvent.
     * The entrances found will be directly added to the tripEvent instance.
     * @param startPoint the point were to start the search
     * @param tripEvent the event to add the found entrances
     */
    public void findEntrancesForTripEvent(Odv startPoint, TripEvent tripEvent){

        // Search area around startPoint; matches are later kept only when closer than
        // MAX_MATCHDISTANCE to a checked route point, so many results may be dropped.
        int radius = 300; //search radius for finding additional entrances
        CoordRequest coordRequest = new CoordRequest(startPoint, radius, new CoordRequestListener(this.routePoints, tripEvent), null);
        //request entrances
        coordRequest.addFilter("ENTRANCE");
        //also request bus points
        coordRequest.addFilter("BUS_POINT");

        coordRequest.setLiveListener(new LiveUpdateListener() {
            @Override
            public void onContentUpdate(Object sender, Object liveData) {
                //nothing to do here
            }
        });
        // Entrances reach tripEvent only through CoordRequestListener once the response arrives;
        // this method adds none itself.
        coordRequest.start();
    }

    /**
     * Adds a copy of each found point lying closer than MAX_MATCHDISTANCE to a checked route
     * point; a point near several checked route points is added once per match.
     */
    protected void setFoundEntrances(List<Odv> foundOdvs, TripEvent tripEvent){

        Log.d(LOG_TAG, "tripEvent: " + tripEvent.toLongerString());
        for( Odv result: foundOdvs){
            Log.d(LOG_TAG, "result: " + result.toString());
        }
        final int MAX_MATCHDISTANCE = 20; //maximum distance from one point in the route

        int maxCounter = 3; //only a limited number of route points before the trip event's index are checked
        int routePointIndex = tripEvent.getRoutePointIndex();
        for (int i = 0; i < maxCounter; i++) {
            routePointIndex = tripEvent.getRoutePointIndex() - i;
            // Stops before indexing below the start of routePoints; a trip event at index 0 checks
            // only that one point.
            if (routePointIndex < 0) break;
            RoutePoint routePoint = routePoints.get(routePointIndex);
            for (Odv odv : foundOdvs) {
                double distance = odv.distanceTo((float) routePoint.getX(), (float) routePoint.getY());
                if (distance < MAX_MATCHDISTANCE) {
                    //do not add the default entrance as entrance instance (even if its included in the result)
                    if (odv.getCoordX() != tripEvent.getLocation().getCoordX() || odv.getCoordY() != tripEvent.getLocation().getCoordY()) {
                        tripEvent.addEntrance(odv.copy());
                        Log.d(LOG_TAG, "Added, index,distance " + routePointIndex + " " + distance + " "+odv.toString());
                    }
                } else {
                    Log.d(LOG_TAG, "index,distance " + routePointIndex + " " + distance + " "+odv.toString());
                }
            }
        }

    }

}
