/*
 * Holds a planner trip together with its preview image, elevation data, metadata and update
 * timestamps, and identifies it by the id inherited from PersistentCycleRoute. There are two kinds
 * of comparison: equals looks only at that id, while checkTripEquality compares the trips leg by
 * leg. The route points for the parent's getRoutePoints are gathered from every partial trip in
 * order.
 */
package com.ixvatro.MDVCyclePlanner.model;

import android.graphics.Bitmap;

import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersistentTrip extends PersistentCycleRoute implements Serializable {

    private Trip trip = null;
    private Bitmap image;
    private ElevationData elevationData = null;
    private TripMetaData metaData = null;
    /**
     * Both timestamps start at -1 until a setter stores a value.
     */
    private long lastRouteUpdate = -1L;
    private long lastContentUpdate = -1;

    /**
     * Compares the stored trip with another one. It returns false if either is null, ignores
     * partial trips with MOT 99 on both sides, then needs equal counts and, leg by leg, the same
     * MOT, origin ID and destination ID. Cycle trips, as judged by the stored trip, must also have
     * equal route points one by one. Other trips must have the same planned origin and destination
     * times, and the stored leg's line id must contain the other's, so S1X matches S1.
     */
    public boolean checkTripEquality(Trip compareTrip){
        boolean equal = true;

        Trip tripOne = getTrip();
        Trip tripTwo = compareTrip;

        if(tripOne == null || tripTwo == null) return false;


        List<PartialTrip> partialTripsOne = tripOne.getPartialTrips();

        // Removal goes through the iterator rather than the list while it is being walked.
        for(Iterator<PartialTrip> i = partialTripsOne.iterator(); i.hasNext();){
            PartialTrip partialTrip = i.next();
            if(partialTrip.getMot() == 99){
                i.remove();
            }
        }

        List<PartialTrip> partialTripsTwo = tripTwo.getPartialTrips();

        for(Iterator<PartialTrip> i = partialTripsTwo.iterator(); i.hasNext();){
            PartialTrip partialTrip = i.next();
            if(partialTrip.getMot() == 99){
                i.remove();
            }
        }

        if(partialTripsOne.size() != partialTripsTwo.size()){
            return false;
        }

        for(int j = 0; j < tripOne.getPartialTrips().size(); j++){
            PartialTrip partialTripOne = tripOne.getPartialTrip(j);
            PartialTrip partialTripTwo = tripTwo.getPartialTrip(j);

            if(partialTripOne.getMot() != partialTripTwo.getMot()){
                equal = false;
                break;
            }

            if(!partialTripOne.getOrigin().getID().equals(partialTripTwo.getOrigin().getID())){
                equal = false;
                break;
            }

            if(!partialTripOne.getDestination().getID().equals(partialTripTwo.getDestination().getID())){
                equal = false;
                break;
            }

            if(tripOne.isCycleTrip()){
                if(partialTripOne.getRoute().getPoints().size() != partialTripTwo.getRoute().getPoints().size()){
                    equal = false;
                    break;
                }

                for(int k = 0; k < partialTripOne.getRoute().getPoints().size(); k++){
                    RoutePoint routePointOne = partialTripOne.getRoute().getPoints().get(k);
                    RoutePoint routePointTwo = partialTripTwo.getRoute().getPoints().get(k);
                    if(!routePointOne.equals(routePointTwo)){
                        equal = false;
                        break;
                    }
                }

                // The inner break only leaves the point loop; this one ends the leg loop.
                if(!equal) break;
            }else{
                if(partialTripOne.getOrigin().getPlannedTime() != partialTripTwo.getOrigin().getPlannedTime()){
                    equal = false;
                    break;
                }

                if(partialTripOne.getDestination().getPlannedTime() != partialTripTwo.getDestination().getPlannedTime()){
                    equal = false;
                    break;
                }

                if(!partialTripOne.getLine().getId().contains(partialTripTwo.getLine().getId())){
                    equal = false;
                    break;
                }
            }
        }

        return equal;
    }

    /**
     * Equality is by id alone, so two trips with different content but the same id are equal. The
     * managers' list remove and contains calls go through this.
     */
    @Override
    public boolean equals(Object o) {

        if (!(o instanceof PersistentTrip)) {
            return false;
        }

        PersistentTrip trip = (PersistentTrip) o;
        return this.id.equals((trip.getId()));
    }

    public ElevationData getElevationData() {
        return elevationData;
    }

    public Bitmap getImage() {
        return image;
    }

    public long getLastContentUpdate() {
        return lastContentUpdate;
    }

    public long getLastRouteUpdate() {
        return lastRouteUpdate;
    }

    public TripMetaData getMetaData() {
        return metaData;
    }

    public Trip getTrip() {
        return trip;
    }

    /**
     * With non-null data a trip must already be set, because getTrip() is dereferenced. The
     * elevation attributes are then merged into the trip's generic attributes if that map exists;
     * passing null leaves attributes merged earlier in place.
     */
    public void setElevationData(ElevationData elevationData) {
        this.elevationData = elevationData;


        if(elevationData != null) {
            if (getTrip().getGenericAttributes() != null) {
                getTrip().getGenericAttributes().putAll(elevationData.toAttributes());
            }
        }

    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setLastContentUpdate(long lastContentUpdate) {
        this.lastContentUpdate = lastContentUpdate;
    }

    public void setLastRouteUpdate(long lastRouteUpdate) {
        this.lastRouteUpdate = lastRouteUpdate;
    }

    public void setMetaData(TripMetaData metaData) {
        this.metaData = metaData;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    /**
     * Concatenates the route points of all partial trips in order; a trip must be set.
     */
    @Override
    public ArrayList<RoutePoint> getRoutePoints() {
        ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();

        List<PartialTrip> partialTrips = trip.getPartialTrips();

        for(PartialTrip partialTrip : partialTrips){
            routePoints.addAll(partialTrip.getRoute().getPoints());
        }
        return routePoints;
    }
}
