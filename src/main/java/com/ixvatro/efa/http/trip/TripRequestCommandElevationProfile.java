package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequest;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks the routing server, as a command on the session of an earlier trip request, for the
 * elevation profile of one of its trips:
 * {@code {base}/XML_TRIP_REQUEST2?sessionID={S}&requestID={R}&command=elevationProfile&resultIndex={i}&width={w}&height={h}[&axisWidth=..][&axisHeight=..]&language=..&{permanent parameters}}.
 * The answer names the profile image and its y axis by server paths; both images are loaded
 * before the listener hears of the profile, because the profile overlay shows them at once.
 */
public class TripRequestCommandElevationProfile extends ElevationRequest {

	private static final String LOG_TAG = "ElevationProfile";

	private final String sessionId;
	private final String requestId;
	private final int resultIndex;
	private int width = -1;
	private int height = -1;
	private int axisWidth = -1;
	private int axisHeight = -1;

	public TripRequestCommandElevationProfile(String sessionId, String requestId, int resultIndex) {
		super(null, null);
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.resultIndex = resultIndex;
	}

	/**
	 * Pixel sizes of the profile image and of its y axis image; -1 leaves a size to the server.
	 */
	public void setSize(int width, int height, int axisWidth, int axisHeight) {
		this.width = width;
		this.height = height;
		this.axisWidth = axisWidth;
		this.axisHeight = axisHeight;
	}

	public void setListener(IHttpListener listener) {
		this.listener = listener;
	}

	@Override
	public String generateUrl() {
		String url = getBaseUrl();
		if (!url.endsWith("/")) {
			url += "/";
		}
		url += "XML_TRIP_REQUEST2?sessionID=" + sessionId + "&requestID=" + requestId;
		url += "&command=elevationProfile&resultIndex=" + resultIndex;
		url += size("width", width) + size("height", height) + size("axisWidth", axisWidth) + size("axisHeight", axisHeight);
		url += "&language=" + I18n.usedLanguage;
		String additional = generateAdditionalParameterString();
		if (additional.length() > 0) {
			url += "&" + additional;
		}
		return url;
	}

	private static String size(String name, int value) {
		return value < 0 ? "" : "&" + name + "=" + value;
	}

	@Override
	protected void onElevationDataRead(ElevationData data) {
		// The image paths are on the server that answered.
		if (data.getElevationUrl() != null) {
			data.setElevationImage(ImageHelper.loadBitmap(resolve(data.getElevationUrl())));
		}
		if (data.getDdYAxisImage() != null) {
			data.setElevationAxis(ImageHelper.loadBitmap(resolve(data.getDdYAxisImage())));
		}
	}

	private String resolve(String path) {
		try {
			return new URL(new URL(generateUrl()), path).toString();
		} catch (MalformedURLException e) {
			MDVLogger.e(LOG_TAG, "Bad image path " + path, e);
			return path;
		}
	}
}
