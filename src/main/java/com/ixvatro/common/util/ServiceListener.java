package com.ixvatro.common.util;

import android.app.Service;

/**
 * Told when a service has stopped itself, so that the app can drop its binding.
 */
public interface ServiceListener {

	void onServiceStopped(Service service);
}
