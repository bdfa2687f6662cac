package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.efa.EfaTestSetup;
import com.ixvatro.efa.basic.Line;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
	 * After registering, the lines the user follows are matched against the services that the
	 * user's profile on the server monitors: those lines are marked, the others cleared.
	 */
	@Test
	public void synchronizeMarksTheLinesTheProfileMonitors() throws Exception {
		EfaTestSetup.start().EFAProfile_BaseUrl = "https://rad.transit.example/profile";
		Context context = RuntimeEnvironment.getApplication();
		ContextProvider.getInstance().setContext(context);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		HashMap<Line, Boolean> followed = new HashMap<Line, Boolean>();
		followed.put(line("S2"), false);
		followed.put(line("S3"), true);
		ProfileManager.getInstance().updateNotificationLines(followed);

		EFAProfileManager manager = EFAProfileManager.getInstance(context, null);
		manager.register("device-token");
		final CountDownLatch done = new CountDownLatch(1);
		manager.synchronize(new EFAProfileManager.PushNotificationLineSelectionListener() {
			@Override
			public void onResponse(boolean isMonitored, Line line) {
				done.countDown();
			}

			@Override
			public void onError(HttpResponse response, Line line) {
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));

		HashMap<Line, Boolean> synced = ProfileManager.getInstance().getNotificationLines();
		assertEquals(Boolean.TRUE, synced.get(line("S2")));
		assertEquals(Boolean.FALSE, synced.get(line("S3")));
		assertEquals(2, manager.getMonitoredServices().size());
		assertTrue(ProfileManager.getInstance().monitoredLinesSynchIsCompleted);
	}
}
