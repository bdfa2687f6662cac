package com.ixvatro.common.http;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * A request that fetches its URL with GET. It may carry the EFA config it is meant for; without one,
 * getEfa() gives the active profile's config.
 */
public abstract class HttpGetRequest extends HttpRequest {

	private final AppConfig.EfaConfig efa;

	public HttpGetRequest() {
		this(null);
	}

	// The only one-argument constructor: subclasses call super(null), which another one would make
	// ambiguous.
	public HttpGetRequest(AppConfig.EfaConfig efa) {
		this.efa = efa;
	}

	public AppConfig.EfaConfig getEfa() {
		return efa != null ? efa : AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
	}
}
