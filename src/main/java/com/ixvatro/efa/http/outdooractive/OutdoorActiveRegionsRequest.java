package com.ixvatro.efa.http.outdooractive;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.outdooractive.Region;

import java.io.Reader;
import java.util.ArrayList;

/**
 * Fetches the regions of the tour portal:
 * {@code {OutdoorActive_BaseUrl}/@@rrp.comm.outdooractive-regions?language=..}, answered as a
 * JSON array of {"id", "title"}. The list is read before the listener hears of it.
 */
public class OutdoorActiveRegionsRequest extends OutdoorActiveRequest {

	private ArrayList<Region> regions = new ArrayList<Region>();

	public OutdoorActiveRegionsRequest(IHttpListener listener) {
		super(listener);
	}

	@Override
	public String generateUrl() {
		return serviceUrl("regions");
	}

	/**
	 * The portal's regions in its order; callers may sort the list in place.
	 */
	public ArrayList<Region> getRegions() {
		return regions;
	}

	@Override
	void read(Reader answer) {
		ArrayList<Region> read = new Gson().fromJson(answer, new TypeToken<ArrayList<Region>>() {}.getType());
		if (read != null)
			regions = read;
	}
}
