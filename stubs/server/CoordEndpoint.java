package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The coordinate request, {@code /ultralite/XML_COORD_REQUEST} (see CoordRequest): the places
 * around coord = "x:y:MAP:" that one of the filter groups type_N/radius_N asks for, nearest
 * first and at most max of them; with parkingObjectType=3 the park and ride stations instead,
 * wherever they are. Answered as {@code <efa><ci><p>...</p>...</ci></efa>} (CoordResponseHandler).
 * Vehicle sharing searches find nothing here; the vehicle details (coordReqType=VEHICLEDETAIL, see
 * CoordInfoDetailRequest) are those of the shared vehicle at a station of the place list.
 */
final class CoordEndpoint implements HttpHandler {

	/**
	 * A coordinate value in MRCV, converted when it is given in WGS84 degrees; null when it is
	 * not one.
	 */
	static double[] mapPoint(String value) {
		double[] xy = EfaQuery.parseCoord(value);
		String map = EfaQuery.coordMap(value);
		if (xy != null && map != null && map.startsWith("WGS84")) {
			return EfaGeo.fromWgs84(xy[1], xy[0]);
		}
		return xy;
	}

	/** Whether a filter type of the request covers places of the list's type. */
	private static boolean covers(String filter, String type) {
		switch (filter) {
			case "STOP":
			case "ANY_STOP":
			case "BUS_POINT":
			case "ENTRANCE":
				return type.equals("stop");
			case "POI_POINT":
			case "POI_AREA":
			case "ANY_POI":
				return type.equals("poi");
			case "STREET":
			case "STREETNAME":
				return type.equals("street");
			default:
				return false;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		EfaQuery query = new EfaQuery(exchange.getRequestURI());
		if ("VEHICLEDETAIL".equals(query.get("coordReqType"))) {
			vehicleDetail(exchange, query.get("SharingRefId", ""));
			return;
		}
		double[] xy = mapPoint(query.get("coord"));
		if (xy == null) {
			EfaXml.error(exchange, 400, "bad coordinate " + query.get("coord"));
			return;
		}
		List<EfaPlaces.Match> found = new ArrayList<EfaPlaces.Match>();
		if (query.get("parkingObjectType") != null) {
			for (EfaPlaces.Match match : EfaPlaces.near(xy[0], xy[1], Double.MAX_VALUE)) {
				if (match.place.parkAndRide) {
					found.add(match);
				}
			}
		} else if (query.get("vehSF") == null && query.get("coordReqType") == null) {
			List<EfaPlaces.Match> near = EfaPlaces.near(xy[0], xy[1], Double.MAX_VALUE);
			for (EfaPlaces.Match match : near) {
				for (int n = 1; query.get("type_" + n) != null; n++) {
					if (covers(query.get("type_" + n), match.place.type)
							&& match.place.distanceTo(xy[0], xy[1]) <= query.getDouble("radius_" + n, 0)) {
						found.add(match);
						break;
					}
				}
			}
		}
		int max = query.getInt(query.get("parkingMaxSizeHitList") != null ? "parkingMaxSizeHitList" : "max", -1);
		EfaXml xml = new EfaXml().open("efa").open("ci");
		for (int i = 0; i < found.size() && (max < 0 || i < max); i++) {
			xml.point(found.get(i).place, found.get(i).quality, 0);
		}
		xml.close("ci").close("efa").send(exchange);
	}

	/**
	 * The vehicle of a sharing reference "station id:provider:operating area" (or a foreign key,
	 * read the same way): one vehicle of type "mobisys" stands at each station of the place
	 * list. An unknown station finds nothing.
	 */
	private static void vehicleDetail(HttpExchange exchange, String sharingRef) throws IOException {
		String[] ref = sharingRef.split(":", 3);
		EfaPlaces.Place station = EfaPlaces.byId(ref[0]);
		EfaXml xml = new EfaXml().open("efa").open("ci");
		if (station != null && "stop".equals(station.type)) {
			xml.open("p").element("n", "Vehicle at " + station.name).element("ty", "mobisys").element("q", 0);
			xml.open("r").element("id", station.id).element("pc", station.town).element("pid", station.townId);
			xml.element("c", EfaXml.number(station.x) + "," + EfaXml.number(station.y)).element("mt", EfaGeo.MAP);
			xml.element("pvd", ref.length > 1 ? ref[1] : "").element("oa", ref.length > 2 ? ref[2] : "").close("r");
			xml.close("p");
		}
		xml.close("ci").close("efa").send(exchange);
	}
}
