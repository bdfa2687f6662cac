package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;

/**
 * Fetches the elevation profile of a themed route (a net path of the routing server, named by
 * its id): {@code XML_ELEVATION_REQUEST?language=..&pathId={id}&{ElevationRequest_AdditionalParameters}}
 * on the active EFA's base URL. The answer (see ElevationRequestResponseHandler) is read into
 * {@link #getElevationData()} before the listener hears of it; it names the profile images by
 * their paths, which the caller loads. The command that asks for a trip's profile reads the same
 * answer and builds on this request.
 */
public class ElevationRequest extends HttpGetRequest implements IHttpListener {

	protected IHttpListener listener;
	private final String routeId;
	private ElevationData elevationData;
	private ElevationRequestResponseHandler handler;

	public ElevationRequest(IHttpListener listener, String routeId) {
		super(null);
		this.listener = listener;
		this.routeId = routeId;
	}

	@Override
	public String generateUrl() {
		AppConfig.EfaConfig efa = getEfa();
		String url = efa.BaseUrl;
		if (!url.endsWith("/")) {
			url += "/";
		}
		url += "XML_ELEVATION_REQUEST?language=" + I18n.usedLanguage + "&pathId=" + routeId;
		String additional = efa.ElevationRequest_AdditionalParameters;
		if (additional != null && additional.length() > 0) {
			url += additional.startsWith("&") ? additional : "&" + additional;
		}
		return url;
	}

	@Override
	public void start() {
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

	public ElevationData getElevationData() {
		return elevationData;
	}

	@Override
	public void onResponseReceived(HttpRequest sender) {
		if (!isActive()) {
			return;
		}
		ElevationData data = new ElevationData();
		handler = new ElevationRequestResponseHandler(data);
		parseXmlResponse(sender.getInputStream(), handler);
		if (!handler.isActive()) {
			return;
		}
		onElevationDataRead(data);
		elevationData = data;
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	/**
	 * Called with the profile read from the answer, on the request's thread, before the listener
	 * hears of it.
	 */
	protected void onElevationDataRead(ElevationData data) {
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
}
