package com.ixvatro.efa.content;

import android.net.Uri;

import com.ixvatro.efa.basic.Odv;

/**
 * Puts the origin and destination of a trip into a navigation link and reads them back from a
 * link the app is opened with, so that a trip can be handed to the app, or shared, as a URI. Each
 * point is one query parameter ("origin", "destination"); how an Odv is written into that value
 * is the subclass's choice.
 */
public abstract class NavigationIntentManager {

	public static final String PARAMETER_ORIGIN = "origin";
	public static final String PARAMETER_DESTINATION = "destination";

	/**
	 * The value that stands for the Odv in a link; {@link #parseOdvFromURIValue(String)} must
	 * read it back.
	 */
	protected abstract String getURIForOdv(Odv odv);

	protected abstract Odv parseOdvFromURIValue(String value);

	/**
	 * A link under the given base (the app's scheme and path) to a trip from origin to
	 * destination; a null point is left out.
	 */
	public Uri createNavigationUri(String baseUri, Odv origin, Odv destination) {
		Uri.Builder builder = Uri.parse(baseUri).buildUpon();
		if (origin != null) {
			builder.appendQueryParameter(PARAMETER_ORIGIN, getURIForOdv(origin));
		}
		if (destination != null) {
			builder.appendQueryParameter(PARAMETER_DESTINATION, getURIForOdv(destination));
		}
		return builder.build();
	}

	/**
	 * The origin of a link made by {@link #createNavigationUri}; null when it names none.
	 */
	public Odv getOrigin(Uri data) {
		return getOdv(data, PARAMETER_ORIGIN);
	}

	/**
	 * The destination of a link made by {@link #createNavigationUri}; null when it names none.
	 */
	public Odv getDestination(Uri data) {
		return getOdv(data, PARAMETER_DESTINATION);
	}

	/**
	 * Takes a link in Google's navigation form ("google.navigation:q=..."), which names its
	 * target only by coordinates or address text, and returns whether it did. Such links are not
	 * taken here; an app that wants them overrides this.
	 */
	public boolean handleGoogleNavigationParameters(Uri data) {
		return false;
	}

	// The query value comes back decoded, exactly as getURIForOdv wrote it.
	private Odv getOdv(Uri data, String parameter) {
		String value = data.getQueryParameter(parameter);
		return value == null ? null : parseOdvFromURIValue(value);
	}
}
