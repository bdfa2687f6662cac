package com.ixvatro.efa.http.outdooractive;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.outdooractive.Category;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.basic.outdooractive.Tour;

import java.io.Reader;
import java.util.ArrayList;

/**
 * Searches the tours of the tour portal one page at a time:
 * {@code {OutdoorActive_BaseUrl}/@@rrp.comm.outdooractive-tours?language=..&page=..&pageSize=..}
 * with the filter as maxDistance (km), maxRise (m), category and region (comma-separated ids),
 * each left out when not set. The answer is a JSON array of tours without their track and
 * pictures; a page past the last tour is empty. One request serves all pages of a search.
 */
public class OutdoorActiveToursRequest extends OutdoorActiveRequest {

	private final int pageSize;
	private int page = 0;
	private int maxDistance = -1;
	private int maxRise = -1;
	private ArrayList<Category> categories = new ArrayList<Category>();
	private ArrayList<Region> regions = new ArrayList<Region>();
	private ArrayList<Tour> tours = new ArrayList<Tour>();

	public OutdoorActiveToursRequest(IHttpListener listener, int pageSize) {
		super(listener);
		this.pageSize = pageSize;
	}

	/**
	 * Sets the filter of the following pages.
	 *
	 * @param maxDistance kilometres, -1 for no limit
	 * @param maxRise metres, -1 for no limit
	 * @param categories the categories a tour may be of; empty for any
	 * @param regions the regions a tour may lie in; empty for any
	 */
	public void applyFilter(int maxDistance, int maxRise, ArrayList<Category> categories, ArrayList<Region> regions) {
		this.maxDistance = maxDistance;
		this.maxRise = maxRise;
		this.categories = categories;
		this.regions = regions;
	}

	@Override
	public String generateUrl() {
		String url = serviceUrl("tours") + "&page=" + page + "&pageSize=" + pageSize;
		if (maxDistance != -1)
			url += "&maxDistance=" + maxDistance;
		if (maxRise != -1)
			url += "&maxRise=" + maxRise;
		if (!categories.isEmpty()) {
			String ids = "";
			for (Category category : categories)
				ids += (ids.length() > 0 ? "," : "") + encode(category.getId());
			url += "&category=" + ids;
		}
		if (!regions.isEmpty()) {
			String ids = "";
			for (Region region : regions)
				ids += (ids.length() > 0 ? "," : "") + encode(region.getId());
			url += "&region=" + ids;
		}
		return url;
	}

	@Override
	public void start() {
		start(0);
	}

	/**
	 * Loads a page of the search, counted from 0.
	 */
	public void start(int page) {
		this.page = page;
		super.start();
	}

	/**
	 * The tours of the page loaded last.
	 */
	public ArrayList<Tour> getTours() {
		return tours;
	}

	@Override
	void read(Reader answer) {
		ArrayList<Tour> read = new Gson().fromJson(answer, new TypeToken<ArrayList<Tour>>() {}.getType());
		tours = read != null ? read : new ArrayList<Tour>();
	}
}
