package com.ixvatro.efa.http.outdooractive;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.gpx.GPXFileParser;
import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.outdooractive.Tour;

import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Loads the details of a tour found by OutdoorActiveToursRequest:
 * {@code {OutdoorActive_BaseUrl}/@@rrp.comm.outdooractive-tour?language=..&id=..}, answered as one
 * JSON tour with its pictures and, under "gpx", its track as GPX text.
 */
public class OutdoorActiveTourDetailsRequest extends OutdoorActiveRequest {

	private final Tour tour;
	private Tour details;

	public OutdoorActiveTourDetailsRequest(IHttpListener listener, Tour tour) {
		super(listener);
		this.tour = tour;
	}

	@Override
	public String generateUrl() {
		return serviceUrl("tour") + "&id=" + encode(tour.getId());
	}

	/**
	 * The tour with its texts, pictures and track; null until they have arrived.
	 */
	public Tour getTour() {
		return details;
	}

	@Override
	void read(Reader answer) throws GPXException {
		JsonObject json = JsonParser.parseReader(answer).getAsJsonObject();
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
	}
}
