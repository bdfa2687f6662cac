package com.ixvatro.efa.content;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.http.trip.TripResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks one routing server (one EfaConfig, i.e. one trip category) for trips and hands them to
 * the listener on the main thread, because listeners put them straight into views: each trip in
 * the server's order, then the count; or an error code (the HTTP status, -1 without one).
 * <p>
 * The request: {@code {TripRequest_BaseUrl|BaseUrl}/XML_TRIP_REQUEST2?language=..[&sessionID=0&requestID=0]}
 * {@code &type_origin=..&name_origin=..&type_destination=..&name_destination=..[&type_via1=..&name_via1=..[&dwellTime_via1=min][&mot_via1=mot]&viaCalculation=companion|sequence]}
 * {@code &itdDate=yyyyMMdd&itdTime=HHmm&itdTripDateTimeDepArr=dep|arr&coordOutputFormat={map}[&calcNumberOfTrips=n][&useProxFootSearch=1]&{parameters}}.
 * A point with an id goes as {@code type=any&name={id}}, one with coordinates only as
 * {@code type=coord&name={x}:{y}:{map}:{name}}, any other by its name. The parameters are the
 * config's TripRequest_AdditionalParameters, overridden key by key by the persistent parameters
 * of the request (the user's settings). The answer is read by TripResponseHandler.
 */
public class TripHelper {

	/**
	 * Receives the outcome of a trip request.
	 */
	public interface TripListenerListener {
		void onNewTrip(Trip trip);

		void onTripError(int errorCode);

		void onTripRequestFinished(int numTripsReceived);
	}

	private final AppConfig.EfaConfig efa;
	private final TripListenerListener listener;
	private final Handler mainThread;
	private boolean ignorePersistentParameters = false;
	private boolean useCompanionViaCalculationParameters = false;
	private HttpRequest request;

	public TripHelper(Context context, AppConfig.EfaConfig efa, TripListenerListener listener) {
		this.efa = efa;
		this.listener = listener;
		this.mainThread = new Handler(context.getMainLooper());
	}

	/**
	 * When set, the persistent parameters given to requestTrips are not sent.
	 */
	public void setIgnorePersistentParameters(boolean ignorePersistentParameters) {
		this.ignorePersistentParameters = ignorePersistentParameters;
	}

	/**
	 * When set, the server routes through the vias as companions of one route; otherwise it
	 * calculates the parts between the vias in sequence, and each via starts a new leg.
	 */
	public void setUseCompanionViaCalculationParameters(boolean useCompanionViaCalculationParameters) {
		this.useCompanionViaCalculationParameters = useCompanionViaCalculationParameters;
	}

	/**
	 * Starts a request; a request of this helper still running is dropped.
	 *
	 * @param vias may be null
	 * @param dateTime departure or arrival time in ms since the epoch
	 * @param parameters persistent parameters (the user's settings), may be null
	 */
	public void requestTrips(Odv origin, Odv destination, List<ViaPoint> vias, long dateTime, boolean isArrival,
			HashMap<String, String> parameters) {
		if (request != null) {
			request.abort();
		}
		request = HttpRequest.request(generateUrl(origin, destination, vias, dateTime, isArrival, parameters), new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest sender) {
				final ArrayList<Trip> trips = new ArrayList<Trip>();
				HttpRequest.parseXmlResponse(HttpRequest.readStreamToArray(sender.getInputStream()), encoding(), new TripResponseHandler(trips));
				deliver(sender, new Runnable() {
					@Override
					public void run() {
						for (Trip trip : trips) {
							listener.onNewTrip(trip);
						}
						listener.onTripRequestFinished(trips.size());
					}
				});
			}

			@Override
			public void onAborted(final HttpRequest sender) {
				deliver(sender, new Runnable() {
					@Override
					public void run() {
						listener.onTripError(sender.getReturnCode());
					}
				});
			}

			@Override
			public void onContentUpdate(HttpRequest sender) {
			}
		});
	}

	// Only the latest request of this helper reaches the listener.
	private void deliver(final HttpRequest sender, final Runnable outcome) {
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				if (sender == request) {
					outcome.run();
				}
			}
		});
	}

	private Xml.Encoding encoding() {
		return efa.XMLEncoding == null ? Xml.Encoding.UTF_8 : Xml.Encoding.valueOf(efa.XMLEncoding);
	}

	private String generateUrl(Odv origin, Odv destination, List<ViaPoint> vias, long dateTime, boolean isArrival,
			HashMap<String, String> parameters) {
		String url = efa.TripRequest_BaseUrl != null ? efa.TripRequest_BaseUrl : efa.BaseUrl;
		if (!url.endsWith("/")) {
			url += "/";
		}
		url += "XML_TRIP_REQUEST2?language=" + I18n.usedLanguage;
		// The session lets later commands (the elevation profile) refer to these trips.
		if (efa.RequiresSession) {
			url += "&sessionID=0&requestID=0";
		}
		url += point("origin", origin) + point("destination", destination);
		if (vias != null && !vias.isEmpty()) {
			for (int i = 0; i < vias.size(); i++) {
				ViaPoint via = vias.get(i);
				String suffix = "via" + (i + 1);
				url += point(suffix, via.getPoint());
				if (via.getInterchangeDuration() > 0) {
					url += "&dwellTime_" + suffix + "=" + via.getInterchangeDuration();
				}
				if (via.getMot() != -1) {
					url += "&mot_" + suffix + "=" + via.getMot();
				}
			}
			url += "&viaCalculation=" + (useCompanionViaCalculationParameters ? "companion" : "sequence");
		}
		url += "&itdDate=" + DateTimeHelper.getDateString(dateTime, "yyyyMMdd");
		url += "&itdTime=" + DateTimeHelper.getTimeString(dateTime, "HHmm");
		url += "&itdTripDateTimeDepArr=" + (isArrival ? "arr" : "dep");
		url += "&coordOutputFormat=" + AppConfig.getInstance().Map_Name;
		if (AppConfig.getInstance().TripCalculation_NumberOfTrips > 0) {
			url += "&calcNumberOfTrips=" + AppConfig.getInstance().TripCalculation_NumberOfTrips;
		}
		if (!AppConfig.getInstance().TripCalculation_RemoveUseProxFootSearchParameter) {
			url += "&useProxFootSearch=1";
		}

		Map<String, String> merged = new LinkedHashMap<String, String>();
		if (efa.TripRequest_AdditionalParameters != null) {
			for (String pair : efa.TripRequest_AdditionalParameters.split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0) {
					merged.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
				}
			}
		}
		if (parameters != null && !ignorePersistentParameters) {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				merged.put(parameter.getKey(), encode(parameter.getValue()));
			}
		}
		for (Map.Entry<String, String> parameter : merged.entrySet()) {
			url += "&" + parameter.getKey() + "=" + parameter.getValue();
		}
		return url;
	}

	private static String point(String suffix, Odv odv) {
		if (odv.getID() != null && odv.getID().length() > 0) {
			return "&type_" + suffix + "=any&name_" + suffix + "=" + encode(odv.getID());
		}
		if (odv.hasValidCoordinates()) {
			return "&type_" + suffix + "=coord&name_" + suffix + "=" + odv.getCoordX() + "%3A" + odv.getCoordY() + "%3A"
					+ odv.getMapName() + "%3A" + encode(odv.getName());
		}
		return "&type_" + suffix + "=any&name_" + suffix + "=" + encode(odv.getName());
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, HttpRequest.URL_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
