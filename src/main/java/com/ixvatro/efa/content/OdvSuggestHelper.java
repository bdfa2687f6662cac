package com.ixvatro.efa.content;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

/**
 * Suggests places for what the user is typing: each input is looked up by name with the routing
 * server's stop finder, and every match is handed to the listener together with the input it
 * answers, so that a listener can drop matches for text that has changed meanwhile. A new input
 * cancels the lookup of the previous one. The listener is called on the request's worker thread.
 */
public class OdvSuggestHelper {

	/**
	 * Receives the matches of one lookup: each match, then the end of the lookup, or an error.
	 */
	public interface OdvSuggestListener {
		void onOdvSuggestError(String input, String errormsg);

		void onOdvSuggestFinished();

		void onOdvSuggestNewMatch(String input, Odv odv);
	}

	private final OdvSuggestListener listener;
	private StopFinderRequest request;

	public OdvSuggestHelper(OdvSuggestListener listener) {
		this.listener = listener;
	}

	public void requestMatches(final String input) {
		if (request != null) {
			request.abort();
		}
		request = new StopFinderRequest(input, new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest sender) {
				for (Odv odv : ((StopFinderRequest) sender).getPossibleMatches()) {
					listener.onOdvSuggestNewMatch(input, odv);
				}
				listener.onOdvSuggestFinished();
			}

			@Override
			public void onAborted(HttpRequest sender) {
				listener.onOdvSuggestError(input, "Error " + sender.getReturnCode());
			}

			@Override
			public void onContentUpdate(HttpRequest sender) {
			}
		});
		request.start();
	}
}
