package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.EfaTestSetup;
import com.ixvatro.efa.basic.Line;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EFAProfileManagerTest {

	private static Line line(String name) {
		Line line = new Line();
		line.setName(name);
		line.setNet("mvv");
		line.setBranch("01");
		line.setId(name);
		return line;
	}

	/**
	 * A manager registered at the stand-in server for the user the ANDROID_ID names; each test has
	 * its own user, as the server keeps what each user writes.
	 */
	private static EFAProfileManager registered(String androidId) {
		EfaTestSetup.start().EFAProfile_BaseUrl = "https://rad.transit.example/profile";
		Context context = RuntimeEnvironment.getApplication();
		ContextProvider.getInstance().setContext(context);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		EFAProfileManager manager = EFAProfileManager.getInstance(context, null);
		manager.register("device-token");
		return manager;
	}

	/**
	 * Counts the answers heard and keeps whether the last line is monitored.
	 */
	private static final class Answers implements EFAProfileManager.PushNotificationLineSelectionListener {
		private final AtomicInteger heard = new AtomicInteger();
		private final AtomicInteger errors = new AtomicInteger();
		private volatile boolean monitored;

		@Override
		public void onResponse(boolean isMonitored, Line line) {
			monitored = isMonitored;
			heard.incrementAndGet();
		}

		@Override
		public void onError(HttpResponse response, Line line) {
			errors.incrementAndGet();
		}

		/**
		 * Idles the main looper, where Volley answers, until count answers are heard.
		 */
		void await(int count) throws InterruptedException {
			for (int i = 0; i < 400 && heard.get() < count; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertEquals(count, heard.get());
		}
	}

	/**
	 * The service IDs that the server's profile monitors, fetched as the app fetches them.
	 */
	private static List<String> monitored(EFAProfileManager manager) throws InterruptedException {
		Answers answers = new Answers();
		manager.getAllMonitoredServiceLines(answers);
		answers.await(1);
		List<String> ids = new ArrayList<String>();
		for (EFAProfileServiceObject service : manager.getMonitoredServices()) {
			ids.add(service.serviceId);
		}
		return ids;
	}

	/**
	 * After registering, the lines the user follows are matched against the services that the
	 * user's profile on the server monitors: those lines are marked, the others cleared.
	 */
	@Test
	public void synchronizeMarksTheLinesTheProfileMonitors() throws Exception {
		EFAProfileManager manager = registered("9774d56d682e549c");
		HashMap<Line, Boolean> followed = new HashMap<Line, Boolean>();
		followed.put(line("S2"), false);
		followed.put(line("S3"), true);
		ProfileManager.getInstance().updateNotificationLines(followed);
		Answers answers = new Answers();
		manager.startMonitoringLine(line("S2"), answers);
		answers.await(1);

		manager.synchronize(answers);
		answers.await(2);

		HashMap<Line, Boolean> synced = ProfileManager.getInstance().getNotificationLines();
		assertEquals(Boolean.TRUE, synced.get(line("S2")));
		assertEquals(Boolean.FALSE, synced.get(line("S3")));
		assertEquals(1, manager.getMonitoredServices().size());
		assertTrue(ProfileManager.getInstance().monitoredLinesSynchIsCompleted);
	}

	/**
	 * Starting to monitor a line adds it to the profile's services on the server and stopping
	 * removes it again; the listener hears of each change.
	 */
	@Test
	public void monitoringALineAddsItToTheProfileUntilItStops() throws Exception {
		EFAProfileManager manager = registered("a1b2c3d4e5f60001");
		Answers answers = new Answers();
		manager.startMonitoringLine(line("S1"), answers);
		answers.await(1);
		assertTrue(answers.monitored);
		assertEquals(Arrays.asList("mvv:01S1"), monitored(manager));

		manager.stopMonitoringLine(line("S1"), answers);
		answers.await(2);
		assertFalse(answers.monitored);
		assertTrue(monitored(manager).isEmpty());
	}

	/**
	 * A batch starts monitoring the lines marked 1 and stops those marked 0.
	 */
	@Test
	public void batchStartsAndStopsEachLine() throws Exception {
		EFAProfileManager manager = registered("a1b2c3d4e5f60002");
		Answers answers = new Answers();
		manager.startMonitoringLine(line("S1"), answers);
		answers.await(1);
		monitored(manager);
		HashMap<Line, Integer> batch = new HashMap<Line, Integer>();
		batch.put(line("S1"), 0);
		batch.put(line("S8"), 1);

		manager.batchSelectedLines(batch, answers);
		answers.await(3);
		assertEquals(Arrays.asList("mvv:01S8"), monitored(manager));
	}

	/**
	 * A synchronization whose fetch fails, for want of a server or with an answer that is no
	 * list of services, ends with an error.
	 */
	@Test
	public void aFailedFetchEndsWithAnError() throws Exception {
		EFAProfileManager manager = registered("a1b2c3d4e5f60003");
		ProfileManager.getInstance().updateNotificationLines(new HashMap<Line, Boolean>());
		Answers answers = new Answers();
		for (String baseUrl : new String[] { "https://127.0.0.1:1/profile", "https://www.transit.example/privacy.html" }) {
			EfaTestSetup.start().EFAProfile_BaseUrl = baseUrl;
			int before = answers.errors.get();
			manager.synchronize(answers);
			for (int i = 0; i < 100 && answers.errors.get() == before; i++) {
				Thread.sleep(50);
			}
			assertEquals(baseUrl, before + 1, answers.errors.get());
		}
		assertEquals(0, answers.heard.get());
	}
}
