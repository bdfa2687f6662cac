package com.ixvatro.efa.http.outdooractive;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.outdooractive.Region;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Fetches the regions of the tour portal:
 * {@code {OutdoorActive_BaseUrl}/@@rrp.comm.outdooractive-regions?language=..}, answered as a
 * JSON array of {"id", "title"}. The list is read before the listener hears of it.
 */
public class OutdoorActiveRegionsRequest extends HttpGetRequest implements IHttpListener {

	private final IHttpListener listener;
	private ArrayList<Region> regions = new ArrayList<Region>();

	public OutdoorActiveRegionsRequest(IHttpListener listener) {
		super(null);
		this.listener = listener;
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		return efa.OutdoorActive_BaseUrl + "/@@rrp.comm.outdooractive-regions?language=" + I18n.usedLanguage;
	}

	@Override
	public void start() {
		request(generateUrl(), false, this);
	}

	/**
	 * The portal's regions in its order; callers may sort the list in place.
	 */
	public ArrayList<Region> getRegions() {
		return regions;
	}

	@Override
	public void onResponseReceived(HttpRequest sender) {
		ArrayList<Region> read;
		try {
			read = new Gson().fromJson(new InputStreamReader(sender.getInputStream(), StandardCharsets.UTF_8), new TypeToken<ArrayList<Region>>() {}.getType());
		} catch (JsonParseException e) {
			// An answer that is no region list is a failed lookup.
			listener.onAborted(this);
			return;
		}
		if (read != null)
			regions = read;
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
