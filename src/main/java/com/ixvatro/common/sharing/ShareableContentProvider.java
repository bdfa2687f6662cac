package com.ixvatro.common.sharing;

import android.content.Context;

/**
 * Hands some content of the app (a trip, a GPX track) to another app, which one depending on the
 * provider: its type names the way of sharing.
 */
public interface ShareableContentProvider {

	/**
	 * The ways of sharing. The names are also text keys (I18n "ShareTripWhatsApp").
	 */
	enum ShareableContentProviderType {
		ShareTripEmail, ShareTripSMS, ShareTripWhatsApp
	}

	ShareableContentProviderType getType();

	/**
	 * The context that the provider reads its texts from and starts the other app with; it must
	 * be set before share().
	 */
	void setContext(Context context);

	/**
	 * Starts the other app with the content. False when that failed.
	 */
	boolean share();
}
