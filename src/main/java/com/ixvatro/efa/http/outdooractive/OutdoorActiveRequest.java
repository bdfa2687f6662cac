package com.ixvatro.efa.http.outdooractive;

import com.google.gson.JsonParseException;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A JSON request to the tour portal of the active EFA config
 * ({@code {OutdoorActive_BaseUrl}/@@rrp.comm.outdooractive-{service}?language=..}). The answer is
 * read before the listener hears of it.
 */
abstract class OutdoorActiveRequest extends HttpGetRequest implements IHttpListener {

	private final IHttpListener listener;

	OutdoorActiveRequest(IHttpListener listener) {
		super(null);
		this.listener = listener;
	}

	static String serviceUrl(String service) {
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		return efa.OutdoorActive_BaseUrl + "/@@rrp.comm.outdooractive-" + service + "?language=" + I18n.usedLanguage;
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, HttpRequest.URL_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Takes in the portal's answer; throws when it is not what the request asked for.
	 */
	abstract void read(Reader answer) throws GPXException;

	@Override
	public void start() {
		request(generateUrl(), false, this);
	}

	@Override
	public void onResponseReceived(HttpRequest sender) {
		try {
			read(new InputStreamReader(sender.getInputStream(), StandardCharsets.UTF_8));
		} catch (JsonParseException | IllegalStateException | GPXException e) {
			// An answer that can't be read is a failed lookup, like one the portal does not answer.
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
