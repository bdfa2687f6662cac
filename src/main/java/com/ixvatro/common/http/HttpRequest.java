package com.ixvatro.common.http;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Xml;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.profile.ProfileManager;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Root of all requests. A request builds its URL (generateUrl) and fetches it asynchronously: the
 * transfer runs on a worker thread of its own, and its one outcome is reported to an IHttpListener
 * on that thread. The request stays active from the start of a transfer until the listener's call
 * has returned.
 */
public abstract class HttpRequest {

	/**
	 * Charset for URL-encoding parameter values. The app switches it to "UTF-8" at start-up; until
	 * then it matches the EFA's URL encoding (ISO 8859-1).
	 */
	public static String URL_CHARSET_NAME = "ISO-8859-1";

	private static final String LOG_TAG = "HttpRequest";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private String baseUrl;
	private volatile boolean active = false;
	private volatile int returnCode = 0;
	private volatile InputStream inputStream;
	private volatile HttpURLConnection connection;
	private HashMap<String, String> additionalParameters;
	private String permanentAdditionalParameterString;
	private LiveUpdateListener liveListener;

	/**
	 * Numbers the transfers of this request. Only the latest one may report or end the active state,
	 * so a transfer that a listener starts again from inside its callback is not cut short.
	 */
	private final AtomicInteger transfers = new AtomicInteger();

	/**
	 * Fetches url on a new request object, which is the sender of the listener's callback; its
	 * getBaseUrl() is url.
	 */
	public static HttpRequest request(String url, IHttpListener listener) {
		HttpRequest transfer = new Transfer(url, listener);
		transfer.start();
		return transfer;
	}

	public abstract String generateUrl();

	public abstract void start();

	/**
	 * Fetches url with this request as the sender of the listener's callback. Returns at once.
	 * Every caller passes false for flag; the transfer is asynchronous either way.
	 */
	public void request(final String url, boolean flag, final IHttpListener listener) {
		final int transfer = transfers.incrementAndGet();
		setActive(true);

		// A Looper-backed thread rather than a plain one: listeners may create Handlers or Toasts
		// directly in their callbacks.
		final HandlerThread worker = new HandlerThread(LOG_TAG);
		worker.start();
		new Handler(worker.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					transfer(url, listener, transfer);
				} finally {
					worker.quitSafely();
				}
			}
		});
	}

	private void transfer(String url, IHttpListener listener, int transfer) {
		HttpURLConnection c = null;
		InputStream in = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			connection = c;
			c.setRequestMethod("GET");
			c.setInstanceFollowRedirects(true);
			c.setConnectTimeout(CONNECT_TIMEOUT_MS);
			c.setReadTimeout(READ_TIMEOUT_MS);
			int code = c.getResponseCode();
			setReturnCode(code);
			if (code >= 200 && code < 300) {
				in = new BufferedInputStream(c.getInputStream());
			}
		} catch (IOException | RuntimeException e) {
			// A URL the connection refuses (e.g. an illegal character) fails like an unreachable
			// one, so that the listener still gets its one callback.
			MDVLogger.e(LOG_TAG, "Request failed: " + url, e);
			setReturnCode(-1);
		}

		try {
			// An aborted or superseded transfer reports nothing: its caller has moved on.
			if (listener != null && isActive() && transfers.get() == transfer) {
				if (in != null) {
					inputStream = in;
					listener.onResponseReceived(this);
				} else {
					listener.onAborted(this);
				}
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// the body is no longer needed
				}
			}
			if (c != null) {
				c.disconnect();
			}
			if (transfers.get() == transfer) {
				inputStream = null;
				connection = null;
				setActive(false);
			}
		}
	}

	/**
	 * Stops the running transfer; its listener is not called any more.
	 */
	public void abort() {
		setActive(false);
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The body of the response; readable only while the listener's onResponseReceived runs.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * The HTTP status of the last transfer, or -1 if none was received.
	 */
	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public HashMap<String, String> getAdditionalParameters() {
		return additionalParameters;
	}

	public void setAdditionalParameters(HashMap<String, String> additionalParameters) {
		this.additionalParameters = additionalParameters;
	}

	/**
	 * A raw query string that generateAdditionalParameterString() appends after the additional
	 * parameters, with or without a leading '&'.
	 */
	public void setPermanentAdditionalParameterString(String permanentAdditionalParameterString) {
		this.permanentAdditionalParameterString = permanentAdditionalParameterString;
	}

	/**
	 * The additional parameters as "k=v" pairs joined by '&', then the permanent parameter string;
	 * "" when there are none. Callers add the '&' in front. Values go in as they are, because
	 * callers put some in already percent-encoded (e.g. coordRadius "x%3Ay%3Amap%3Aradius"); a
	 * null value leaves its key out.
	 */
	public String generateAdditionalParameterString() {
		StringBuilder sb = new StringBuilder();
		if (additionalParameters != null) {
			for (Map.Entry<String, String> parameter : additionalParameters.entrySet()) {
				if (parameter.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(parameter.getKey()).append('=').append(parameter.getValue());
			}
		}
		String permanent = permanentAdditionalParameterString;
		if (permanent != null && permanent.length() > 0) {
			if (permanent.startsWith("&")) {
				permanent = permanent.substring(1);
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(permanent);
		}
		return sb.toString();
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	/**
	 * Reads the whole stream. Returns null if reading fails, since a partial body (e.g. half a tile
	 * image) is of no use.
	 */
	public static byte[] readStreamToArray(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			MDVLogger.e(LOG_TAG, "Reading the response failed", e);
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * Parses UTF-8 XML, e.g. files the app wrote itself.
	 */
	public static void parseXmlResponse(byte[] data, DefaultHandler handler) {
		parseXmlResponse(data, Xml.Encoding.UTF_8, handler);
	}

	/**
	 * Parses XML in the given encoding. Null data (a body readStreamToArray could not read) parses
	 * to nothing.
	 */
	public static void parseXmlResponse(byte[] data, Xml.Encoding encoding, DefaultHandler handler) {
		if (data == null) {
			return;
		}
		parse(new ByteArrayInputStream(data), encoding, handler);
	}

	/**
	 * Parses a server response in the active EFA's XML encoding (UTF-8 if it names none).
	 */
	public static void parseXmlResponse(InputStream in, DefaultHandler handler) {
		Xml.Encoding encoding = Xml.Encoding.UTF_8;
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(ProfileManager.getInstance().getActiveEfaKey());
		// The config names the encoding by its constant, e.g. "ISO_8859_1".
		if (efa != null && efa.XMLEncoding != null) {
			encoding = Xml.Encoding.valueOf(efa.XMLEncoding);
		}
		parse(in, encoding, handler);
	}

	/**
	 * Errors are logged, not thrown: callers parse without try, and the handler keeps what it read
	 * up to the error.
	 */
	private static void parse(InputStream in, Xml.Encoding encoding, DefaultHandler handler) {
		try {
			// Namespace-aware, so handlers get localName filled. A JAXP parser rather than
			// android.util.Xml.parse, whose native Expat reader is missing under Robolectric.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			InputSource source = new InputSource(in);
			// The constant names spell the charsets, e.g. ISO_8859_1 -> "ISO-8859-1".
			source.setEncoding(encoding.name().replace('_', '-'));
			factory.newSAXParser().parse(source, handler);
		} catch (IOException | SAXException | ParserConfigurationException e) {
			MDVLogger.e(LOG_TAG, "Parsing the response failed", e);
		}
	}

	/**
	 * The request object of request(url, listener): it carries one transfer of url.
	 */
	private static final class Transfer extends HttpGetRequest {

		private final IHttpListener listener;

		Transfer(String url, IHttpListener listener) {
			setBaseUrl(url);
			this.listener = listener;
		}

		@Override
		public String generateUrl() {
			return getBaseUrl();
		}

		@Override
		public void start() {
			request(generateUrl(), false, listener);
		}
	}
}
