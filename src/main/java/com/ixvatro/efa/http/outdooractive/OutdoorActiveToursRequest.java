package com.ixvatro.efa.http.outdooractive;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Category;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.basic.outdooractive.Tour;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Searches the tours of the tour portal one page at a time:
 * {@code {OutdoorActive_BaseUrl}/@@rrp.comm.outdooractive-tours?language=..&page=..&pageSize=..}
 * with the filter as maxDistance (km), maxRise (m), category and region (comma-separated ids),
 * each left out when not set. The answer is a JSON array of tours without their track and
 * pictures; a page past the last tour is empty. One request serves all pages of a search.
 */
public class OutdoorActiveToursRequest extends HttpGetRequest implements IHttpListener {

	private final IHttpListener listener;
	private final int pageSize;
	private int page = 0;
	private int maxDistance = -1;
	private int maxRise = -1;
	private ArrayList<Category> categories = new ArrayList<Category>();
	private ArrayList<Region> regions = new ArrayList<Region>();
	private ArrayList<Tour> tours = new ArrayList<Tour>();

	public OutdoorActiveToursRequest(IHttpListener listener, int pageSize) {
		super(null);
		this.listener = listener;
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
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		String url = efa.OutdoorActive_BaseUrl + "/@@rrp.comm.outdooractive-tours?language=" + I18n.usedLanguage + "&page=" + page + "&pageSize=" + pageSize;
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

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, HttpRequest.URL_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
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
		request(generateUrl(), false, this);
	}

	/**
	 * The tours of the page loaded last.
	 */
	public ArrayList<Tour> getTours() {
		return tours;
	}

	@Override
	public void onResponseReceived(HttpRequest sender) {
		ArrayList<Tour> read;
		try {
			read = new Gson().fromJson(new InputStreamReader(sender.getInputStream(), StandardCharsets.UTF_8), new TypeToken<ArrayList<Tour>>() {}.getType());
		} catch (JsonParseException e) {
			listener.onAborted(this);
			return;
		}
		tours = read != null ? read : new ArrayList<Tour>();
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
