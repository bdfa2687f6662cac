/*
 * Builds trip model objects from cycle-path JSON. fromNetPathJSON reads the netPathInfo node into
 * a PersistentTrip holding one Trip with a single partial trip. The route is parsed from the
 * path's coordinate string, origin and destination are taken from its first and last points, and
 * turn instructions and trip-level attributes are copied over. A path whose coordinates yield no
 * points gives null instead of a trip. fromJSON returns an empty TripMetaData without reading its
 * argument.
 */
package com.ixvatro.MDVCyclePlanner.http.cycle;

import com.ixvatro.MDVCyclePlanner.model.PersistentTrip;
import com.ixvatro.MDVCyclePlanner.model.TripMetaData;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;

public class CyclePathJSONHelper  {

    /**
     * Creates a meta data object from a json response.
     */
    public static TripMetaData fromJSON(JsonNode rootnode) {
        TripMetaData metaData = new TripMetaData();
        return metaData;
    }

    /**
     * Creates a data object from the response of a net path request.
     */
    public static PersistentTrip fromNetPathJSON(JsonNode rootnode) {
        PersistentTrip persistentTrip = new PersistentTrip();
        persistentTrip.setMetaData(new TripMetaData());

        Trip trip = new Trip();
        // As a requested trip, the path keeps its attributes and, once loaded, its elevation here.
        trip.setGenericAttributes(new HashMap<String, String>());
        persistentTrip.setTrip(trip);

        // Fields are read without presence checks, so netPathInfo, its n and id, and pathCoord.pt
        // are expected in every response.
        JsonNode netPathInfo = rootnode.get("netPathInfo");
        String name = netPathInfo.get("n").getTextValue();
        trip.setLabel(name);

        // The id may come as a JSON number or a string; a number such as 42 is stored as the
        // string "42", so the trip id is text either way.
        if (netPathInfo.get("id").isInt())
            persistentTrip.setId("" + netPathInfo.get("id").getIntValue());
        else
            persistentTrip.setId(netPathInfo.get("id").getTextValue());

        String coords = netPathInfo.get("pathCoord").get("pt").getTextValue();
        Route route = new Route(AppConfig.getInstance().Map_Name);
        // The same coordinate string is parsed into route points here and is also kept unchanged
        // on the partial trip as its coordString.
        Route.parseRoute(route, coords, 0);

        // Create a partial trip
        PartialTrip partialTrip = new PartialTrip();
        trip.addPartialTrip(partialTrip);
        // The single partial trip uses the same mode value 107 for its mot, its localized line
        // name and its line type.
        partialTrip.setMot(107);
        partialTrip.setLineName(I18n.getMot(107));
        partialTrip.setLineMotType(107);
        partialTrip.setRoute(route);
        partialTrip.setCoordString(coords);
        // The path gives no length of its own; the trip's figures are reckoned from its route.
        trip.setTotalLength(route.estimateLength());


        // Origin and destination are named as the path label followed by a space and the localized
        // word; with a single route point both share the same coordinates.
        if (route.getNumRoutePoints() > 0) {
            Odv origin = new Odv();
            origin.setName(name + " " + I18n.get("Origin"));
            RoutePoint firstPoint = route.getPoint(0);
            origin.setCoords(firstPoint.x, firstPoint.y);
            partialTrip.setOrigin(origin);
            Odv dest = new Odv();
            dest.setName(name + " " + I18n.get("Destination"));
            RoutePoint lastPoint = route.getPoint(route.getNumRoutePoints() - 1);
            dest.setCoords(lastPoint.x, lastPoint.y);
            partialTrip.setDestination(dest);

            //  Add turn instructions
            if (!netPathInfo.has("pathDesc")) {
                // no instructions
            } else {
                JsonNode pathDesc = netPathInfo.get("pathDesc");

                if (!pathDesc.isNull() && pathDesc.has("ti")) {
                    if (pathDesc.get("ti").isArray()) {
                        ArrayNode arrayNode = (ArrayNode) pathDesc.get("ti");
                        for (int i = 0; i < arrayNode.size(); i++) {
                            JsonNode ti = arrayNode.get(i);
                            TurnInstruction instruction = new TurnInstruction();
                            instruction.setLocationName(ti.get("n").getTextValue());
                            // Instructions whose direction is UNKNOWN_TURN_DIRECTION are dropped
                            // whole, even though the location name was already set on the
                            // discarded object, so the list keeps only known turns.
                            String action = ti.get("di").getTextValue();
                            if (action.equalsIgnoreCase("UNKNOWN_TURN_DIRECTION"))
                                continue;

                            instruction.setAction(action);
                            // The c field is an "x,y" pair, so "12.5,48.1" gives x 12.5 and y
                            // 48.1; distance and attributes are optional for each instruction.
                            String c = ti.get("c").getTextValue();
                            instruction.setX(Float.parseFloat(c.split(",")[0]));
                            instruction.setY(Float.parseFloat(c.split(",")[1]));
                            if (ti.has("dis"))
                                instruction.setDistance(ti.get("dis").getIntValue());

                            if (ti.has("attrs")) {
                                if (ti.get("attrs").isArray()) {
                                    ArrayNode attrs = (ArrayNode) ti.get("attrs");
                                    for (int j = 0; j < attrs.size(); j++) {
                                        JsonNode attribute = attrs.get(j);
                                        instruction.addAttribute(attribute.get("n").getTextValue(), attribute.get("v").getTextValue());
                                    }
                                }
                            }

                            partialTrip.getTurnInstructions().add(instruction);
                        }
                    }
                }
            }
        } else {
            // no route points
            return null ;
        }

        // Trip-level attributes are read only after the route check, so a path without points
        // returns null before any are copied into the map created above.
        if (netPathInfo.has("attrs")) {
            if (netPathInfo.get("attrs").isArray()) {
                ArrayNode arrayNode = (ArrayNode) netPathInfo.get("attrs");
                for (int i = 0; i < arrayNode.size(); i++) {
                    // If an attribute name repeats, the later value overwrites the earlier one.
                    JsonNode attribute = arrayNode.get(i);
                    String n = attribute.get("n").getTextValue();
                    String v = attribute.get("v").getTextValue();
                    trip.getGenericAttributes().put(n, v);
                }
            }
        }

        return persistentTrip;
    }

}
