package com.ixvatro.common.map.tiles;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;

/**
 * Fetches one map tile. The listener gets this request back, with the tile's key to tell which
 * tile arrived; the tile's image is the response body.
 */
public class TileRequest extends HttpRequest {

	private final String key;
	private final String url;
	private final IHttpListener listener;

	public TileRequest(String key, String url, IHttpListener listener) {
		this.key = key;
		this.url = url;
		this.listener = listener;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String generateUrl() {
		return url;
	}

	@Override
	public void start() {
		request(generateUrl(), false, listener);
	}
}
