package com.ixvatro.common.http;

/**
 * Receives data while a response is still being parsed, e.g. one call per object a response
 * handler has read.
 */
public interface LiveUpdateListener {

	void onContentUpdate(Object sender, Object liveData);
}
