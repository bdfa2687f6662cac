/*
 * Tests HttpRequest against a loopback HttpServer that a fresh test setup starts on a free port
 * and tears down after each test. A Recorder listener counts the terminal callbacks and records
 * the sender, the body, the active flag and the calling thread. Each test waits on the Recorder,
 * then checks the counts, the return code and that the request turns inactive. Plain drives the
 * protected request path directly with a fixed URL instead of going through the static factory.
 */
package com.ixvatro.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// runs.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only /ok is registered, so any other path, such as /missing, gets the server's own 404.
		server.createContext("/ok", exchange -> {
			byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
			// The declared length equals the body's byte count, so the response is exactly the
			// five bytes of "hello".
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// stop(0) closes at once without waiting on open exchanges, so the next test gets a new
		// server.
		server.stop(0);
	}

	@Test
	public void okGivesOneResponseWithBodyWhileActive() throws Exception {
		Recorder recorder = new Recorder();
		// The test never calls start: the factory issues the request itself.
		HttpRequest request = HttpRequest.request(base + "/ok", recorder);

		recorder.await();
		assertEquals(1, recorder.responses);
		assertEquals(0, recorder.aborts);
		assertEquals(request, recorder.sender);
		assertEquals(base + "/ok", request.getBaseUrl());
		assertEquals("hello", recorder.body);
		// The request still reports active while its callback runs and clears the flag only
		// afterwards.
		assertTrue(recorder.activeInCallback);
		// Callers post to the UI, make Toasts and do blocking I/O in callbacks: a Looper thread, not the main one.
		assertTrue(recorder.onLooperWorker);
		assertInactiveSoon(request);
	}

	@Test
	public void notFoundAbortsWithStatus() throws Exception {
		Recorder recorder = new Recorder();
		// Built directly, Plain does nothing until start is called.
		Plain request = new Plain(base + "/missing", recorder);
		request.start();

		recorder.await();
		assertEquals(1, recorder.aborts);
		assertEquals(0, recorder.responses);
		assertEquals(request, recorder.sender);
		// After an abort, getReturnCode holds the HTTP status that caused it.
		assertEquals(404, request.getReturnCode());
		assertInactiveSoon(request);
	}

	@Test
	public void regionsHostReachesTheStandIn() throws Exception {
		StandInServer.start();
		Recorder recorder = new Recorder();
		HttpRequest request = HttpRequest.request("https://rad.transit.example/no-such-endpoint", recorder);

		recorder.await();
		// 404 comes from the stand-in; a failed name lookup or TLS handshake would give -1.
		assertEquals(404, request.getReturnCode());
	}

	/**
	 * Polls up to 100 times at 20 ms, about two seconds, because the active flag is cleared on
	 * another thread after the callback returns.
	 */
	private static void assertInactiveSoon(HttpRequest request) throws InterruptedException {
		for (int i = 0; i < 100 && request.isActive(); i++) {
			Thread.sleep(20);
		}
		assertFalse(request.isActive());
	}

	private static class Plain extends HttpGetRequest {

		private final String url;
		private final IHttpListener listener;

		Plain(String url, IHttpListener listener) {
			this.url = url;
			this.listener = listener;
		}

		@Override
		public String generateUrl() {
			return url;
		}

		@Override
		public void start() {
			// Marks the request active before issuing it, so assertInactiveSoon checks that the
			// request clears the flag again.
			setActive(true);
			request(generateUrl(), false, listener);
		}
	}

	/**
	 * Either terminal callback releases the latch. The fields are volatile because callbacks run
	 * on a worker thread while the test thread reads them.
	 */
	private static class Recorder implements IHttpListener {

		private final CountDownLatch done = new CountDownLatch(1);
		volatile int responses;
		volatile int aborts;
		volatile HttpRequest sender;
		volatile String body;
		volatile boolean activeInCallback;
		volatile boolean onLooperWorker;

		@Override
		public void onResponseReceived(HttpRequest sender) {
			responses++;
			record(sender);
			// The body is read inside the callback, while the response stream is still available.
			body = new String(HttpRequest.readStreamToArray(sender.getInputStream()), StandardCharsets.UTF_8);
			done.countDown();
		}

		@Override
		public void onAborted(HttpRequest sender) {
			aborts++;
			record(sender);
			done.countDown();
		}

		@Override
		public void onContentUpdate(HttpRequest sender) {
		}

		private void record(HttpRequest sender) {
			this.sender = sender;
			activeInCallback = sender.isActive();
			// True only on a thread that has its own Looper and that Looper is not the main one.
			onLooperWorker = Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper();
		}

		void await() throws InterruptedException {
			// A 20 second limit makes a missing callback fail the test instead of hanging it.
			assertTrue(done.await(20, TimeUnit.SECONDS));
			// A second terminal callback would come right after the first.
			Thread.sleep(100);
			// A non-null sender shows a callback actually ran record.
			assertNotNull(sender);
		}
	}
}
