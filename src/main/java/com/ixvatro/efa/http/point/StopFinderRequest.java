package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;
import com.ixvatro.efa.http.EfaXmlFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Asks the routing server's stop finder for the places (stops, points of interest, streets) that
 * match a typed name, or that lie around a coordinate, e.g. the user's position. The answer,
 * {@code <efa><sf><p>...</p>...</sf></efa>} with one point per match (see EfaXmlFormat), is read
 * into {@link #getPossibleMatches()}, best match first, before the listener hears of it.
 * <p>
 * Name search: {@code XML_STOPFINDER_REQUEST?language=..&type_sf=any&name_sf={name}&coordOutputFormat={map}};
 * coordinate search: {@code ..&type_sf=coord&name_sf={x}:{y}:{map}:&level_sf={level}&radius_sf=1000[&max_sf=1]..}.
 */
public class StopFinderRequest extends HttpGetRequest implements IHttpListener {

	/**
	 * How far around a coordinate places are looked for, in metres.
	 */
	private static final int COORD_SEARCH_RADIUS = 1000;

	private final String name;
	private final double x;
	private final double y;
	private final int level;
	private final String mapName;
	private final boolean nearestOnly;
	private final IHttpListener listener;
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	private MatchHandler handler;

	/**
	 * Searches places by name.
	 */
	public StopFinderRequest(String name, IHttpListener listener) {
		super(null);
		this.name = name;
		this.x = -1;
		this.y = -1;
		this.level = 0;
		this.mapName = null;
		this.nearestOnly = false;
		this.listener = listener;
	}

	/**
	 * Searches places around a coordinate.
	 *
	 * @param nearestOnly ask for the nearest place only, as when the user's position becomes the
	 *            origin; otherwise all places within the search radius come, nearest first
	 */
	public StopFinderRequest(double x, double y, int level, String mapName, boolean nearestOnly, IHttpListener listener) {
		super(null);
		this.name = null;
		this.x = x;
		this.y = y;
		this.level = level;
		this.mapName = mapName;
		this.nearestOnly = nearestOnly;
		this.listener = listener;
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig efa = getEfa();
		String url = efa.BaseUrl;
		if (!url.endsWith("/")) {
			url += "/";
		}
		url += "XML_STOPFINDER_REQUEST?language=" + I18n.usedLanguage;
		if (name != null) {
			url += "&type_sf=any&name_sf=" + encode(name);
		} else {
			url += "&type_sf=coord&name_sf=" + x + "%3A" + y + "%3A" + mapName + "%3A";
			url += "&level_sf=" + level;
			url += "&radius_sf=" + COORD_SEARCH_RADIUS;
			if (nearestOnly) {
				url += "&max_sf=1";
			}
		}
		url += "&coordOutputFormat=" + AppConfig.getInstance().Map_Name;
		return url;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, HttpRequest.URL_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void start() {
		possibleMatches.clear();
		setActive(true);
		request(generateUrl(), false, this);
	}

	@Override
	public void abort() {
		super.abort();
		if (handler != null) {
			handler.abort();
		}
	}

	/**
	 * The matches of the last answer, best first; empty when nothing matched.
	 */
	public ArrayList<Odv> getPossibleMatches() {
		return possibleMatches;
	}

	@Override
	public void onResponseReceived(HttpRequest sender) {
		if (!isActive()) {
			return;
		}
		handler = new MatchHandler();
		parseXmlResponse(sender.getInputStream(), handler);
		// An abort while parsing means the caller has moved on.
		if (!handler.isActive()) {
			return;
		}
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	@Override
	public void onAborted(HttpRequest sender) {
		if (listener != null) {
			listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest sender) {
	}

	private class MatchHandler extends EfaResponseHandler {

		MatchHandler() {
			super("p");
		}

		@Override
		protected void onElement(XmlElement element) {
			possibleMatches.add(EfaXmlFormat.readOdv(element));
		}
	}
}
