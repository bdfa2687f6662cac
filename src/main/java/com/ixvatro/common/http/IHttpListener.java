package com.ixvatro.common.http;

/**
 * Receives the outcome of an HttpRequest's transfer. Every transfer ends in exactly one call of
 * onResponseReceived or onAborted, made on the request's worker thread, so implementations that
 * touch views post to the UI thread themselves.
 */
public interface IHttpListener {

	/**
	 * The server answered with a 2xx status. The body is readable through
	 * sender.getInputStream() only while this call runs.
	 */
	void onResponseReceived(HttpRequest sender);

	/**
	 * The transfer failed: sender.getReturnCode() is the HTTP status, or -1 when no status was
	 * received (connection error, timeout).
	 */
	void onAborted(HttpRequest sender);

	/**
	 * Intermediate news about a transfer, e.g. objects a response handler has parsed so far.
	 */
	void onContentUpdate(HttpRequest sender);
}
