package server;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The small place list that the stand-in's stop finder, coordinate search and trip planner work
 * on: stations, points of interest and a street of the region, at their real positions converted
 * to the app's map coordinates.
 */
final class EfaPlaces {

	/** One place; stations ("stop") can start and end public transport legs. */
	static final class Place {
		final String id;
		final String name;
		final String town;
		final int townId;
		final String type;
		final double x;
		final double y;
		final boolean parkAndRide;

		Place(String id, String name, String town, int townId, String type, double lat, double lon, boolean parkAndRide) {
			this.id = id;
			this.name = name;
			this.town = town;
			this.townId = townId;
			this.type = type;
			double[] xy = EfaGeo.fromWgs84(lat, lon);
			// Whole map units, as the server sends them.
			this.x = Math.round(xy[0]);
			this.y = Math.round(xy[1]);
			this.parkAndRide = parkAndRide;
		}

		double distanceTo(double px, double py) {
			return EfaGeo.distance(x, y, px, py);
		}
	}

	/** A place found by a search, with how well it fits (higher is better). */
	static final class Match {
		final Place place;
		final int quality;

		Match(Place place, int quality) {
			this.place = place;
			this.quality = quality;
		}
	}

	static final List<Place> PLACES;

	static {
		List<Place> places = new ArrayList<Place>();
		places.add(new Place("1000001", "Marienplatz", "München", 9162000, "stop", 48.13736, 11.57549, false));
		places.add(new Place("1000002", "Hauptbahnhof", "München", 9162000, "stop", 48.14016, 11.55994, false));
		places.add(new Place("1000003", "Sendlinger Tor", "München", 9162000, "stop", 48.13400, 11.56700, false));
		places.add(new Place("1000004", "Odeonsplatz", "München", 9162000, "stop", 48.14265, 11.57750, false));
		places.add(new Place("1000005", "Münchner Freiheit", "München", 9162000, "stop", 48.16180, 11.58640, false));
		places.add(new Place("1000006", "Ostbahnhof", "München", 9162000, "stop", 48.12730, 11.60490, false));
		places.add(new Place("1000007", "Pasing", "München", 9162000, "stop", 48.14970, 11.46140, true));
		places.add(new Place("1000008", "Olympiazentrum", "München", 9162000, "stop", 48.17970, 11.55300, false));
		places.add(new Place("1000009", "Giesing", "München", 9162000, "stop", 48.11090, 11.59630, true));
		places.add(new Place("1000010", "Garching-Forschungszentrum", "Garching", 9184119, "stop", 48.26520, 11.67130, true));
		places.add(new Place("1000011", "Freising", "Freising", 9178124, "stop", 48.39540, 11.74520, true));
		places.add(new Place("1000012", "Starnberg", "Starnberg", 9188139, "stop", 47.99900, 11.34200, true));
		places.add(new Place("1000013", "Dachau Bahnhof", "Dachau", 9174115, "stop", 48.25400, 11.43460, true));
		places.add(new Place("1000014", "Erding", "Erding", 9177117, "stop", 48.30600, 11.90600, true));
		places.add(new Place("2000001", "Englischer Garten", "München", 9162000, "poi", 48.15200, 11.59200, false));
		places.add(new Place("2000002", "Deutsches Museum", "München", 9162000, "poi", 48.12990, 11.58340, false));
		places.add(new Place("2000003", "Olympiapark", "München", 9162000, "poi", 48.17300, 11.55000, false));
		places.add(new Place("3000001", "Leopoldstraße", "München", 9162000, "street", 48.15900, 11.58470, false));
		PLACES = Collections.unmodifiableList(places);
	}

	private EfaPlaces() {
	}

	static Place byId(String id) {
		for (Place place : PLACES) {
			if (place.id.equals(id)) {
				return place;
			}
		}
		return null;
	}

	/**
	 * Places whose name or town fits the input, best first (then by name). An exact name (alone
	 * or after the town) fits best, then a name starting with the input, town and name starting
	 * with it, a word of the name starting with it, a name containing it, and last a town
	 * starting with it. Case and accents are ignored, so
	 * "munchner" finds "Münchner Freiheit".
	 */
	static List<Match> byName(String input) {
		String wanted = plain(input).trim();
		List<Match> matches = new ArrayList<Match>();
		if (wanted.length() == 0) {
			return matches;
		}
		for (Place place : PLACES) {
			String name = plain(place.name);
			String town = plain(place.town);
			String full = town + " " + name;
			int quality;
			if (name.equals(wanted) || full.equals(wanted)) {
				quality = 1000;
			} else if (name.startsWith(wanted)) {
				quality = 900;
			} else if (wanted.length() > town.length() && full.startsWith(wanted)) {
				quality = 850;
			} else if (name.contains(" " + wanted) || name.contains("-" + wanted)) {
				quality = 800;
			} else if (name.contains(wanted)) {
				quality = 700;
			} else if (town.startsWith(wanted)) {
				quality = 500;
			} else {
				continue;
			}
			matches.add(new Match(place, quality));
		}
		Collections.sort(matches, new Comparator<Match>() {
			@Override
			public int compare(Match a, Match b) {
				if (a.quality != b.quality) {
					return b.quality - a.quality;
				}
				return a.place.name.compareTo(b.place.name);
			}
		});
		return matches;
	}

	/**
	 * Places within radius metres of the point, nearest first; the quality falls with the
	 * distance.
	 */
	static List<Match> near(final double x, final double y, double radius) {
		List<Match> matches = new ArrayList<Match>();
		for (Place place : PLACES) {
			double distance = place.distanceTo(x, y);
			if (distance <= radius) {
				matches.add(new Match(place, (int) Math.max(0, 1000 - distance / 10)));
			}
		}
		Collections.sort(matches, new Comparator<Match>() {
			@Override
			public int compare(Match a, Match b) {
				return Double.compare(a.place.distanceTo(x, y), b.place.distanceTo(x, y));
			}
		});
		return matches;
	}

	/** The station nearest to the point. */
	static Place nearestStop(double x, double y) {
		Place best = null;
		for (Place place : PLACES) {
			if ("stop".equals(place.type) && (best == null || place.distanceTo(x, y) < best.distanceTo(x, y))) {
				best = place;
			}
		}
		return best;
	}

	private static String plain(String text) {
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		return decomposed.replaceAll("\\p{M}", "").replace("ß", "ss").toLowerCase(Locale.ROOT);
	}
}
