package com.ixvatro.efa.http.outdooractive;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ixvatro.common.gpx.GPXFileParser;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Loads the details of a tour found by OutdoorActiveToursRequest:
 * {@code {OutdoorActive_BaseUrl}/@@rrp.comm.outdooractive-tour?language=..&id=..}, answered as one
 * JSON tour with its pictures and, under "gpx", its track as GPX text.
 */
public class OutdoorActiveTourDetailsRequest extends HttpGetRequest implements IHttpListener {

	private final IHttpListener listener;
	private final Tour tour;
	private Tour details;

	public OutdoorActiveTourDetailsRequest(IHttpListener listener, Tour tour) {
		super(null);
		this.listener = listener;
		this.tour = tour;
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		String id;
		try {
			id = URLEncoder.encode(tour.getId(), HttpRequest.URL_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			id = tour.getId();
		}
		return efa.OutdoorActive_BaseUrl + "/@@rrp.comm.outdooractive-tour?language=" + I18n.usedLanguage + "&id=" + id;
	}

	@Override
	public void start() {
		request(generateUrl(), false, this);
	}

	/**
	 * The tour with its texts, pictures and track; null until they have arrived.
	 */
	public Tour getTour() {
		return details;
	}

	@Override
	public void onResponseReceived(HttpRequest sender) {
		try {
			JsonObject json = JsonParser.parseReader(new InputStreamReader(sender.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
			Tour read = new Gson().fromJson(json, Tour.class);
			JsonElement gpx = json.get("gpx");
			if (gpx != null) {
				GPXFileParser parser = new GPXFileParser(false, null);
				parser.parseGPX(gpx.getAsString().getBytes(StandardCharsets.UTF_8));
				for (GPX file : parser.getGPXList()) {
					if (!file.getTracks().isEmpty()) {
						read.setGpxTrack(file.getTracks().get(0));
						break;
					}
				}
			}
			details = read;
		} catch (JsonParseException | IllegalStateException | GPXException e) {
			// A tour that can't be read is a failed lookup, like one the portal does not answer.
			listener.onAborted(this);
			return;
		}
		listener.onResponseReceived(this);
	}

	@Override
	public void onAborted(HttpRequest sender) {
		listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest sender) {
	}
}
