package com.ixvatro.efa.http.addInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.EfaTestSetup;
import com.ixvatro.efa.basic.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AddInfoRequestTest {

	/**
	 * The request gives the server's current notes with their lines and links; with info ids
	 * only the notes of those ids.
	 */
	@Test
	public void requestGivesTheNotesOfTheServer() throws Exception {
		EfaTestSetup.start();

		ArrayList<Note> notes = run(new ArrayList<String>());
		assertEquals(2, notes.size());
		Note first = notes.get(0);
		assertTrue(first.getHeader().startsWith("S2: "));
		assertTrue(first.getText().contains("track works"));
		assertEquals("S2", first.getConcernedLines().get(0).getName());
		assertEquals("https://www.transit.example/disruptions/1", first.getLinks().get(0).getUrl());

		// Only the note with id 2 is expected, and it names no lines.
		notes = run(new ArrayList<String>(Collections.singletonList("2")));
		assertEquals(1, notes.size());
		assertTrue(notes.get(0).getConcernedLines().isEmpty());
	}

	private static ArrayList<Note> run(ArrayList<String> infoIds) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// Both callbacks count down, so this flag tells a response from an abort.
		final boolean[] received = new boolean[1];
		AddInfoRequest request = new AddInfoRequest(new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest sender) {
				received[0] = true;
				done.countDown();
			}

			@Override
			public void onAborted(HttpRequest sender) {
				done.countDown();
			}

			@Override
			public void onContentUpdate(HttpRequest sender) {
			}
		});
		request.setFilterInfoIds(infoIds);
		request.start();
		// Fails if neither callback arrives within 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(received[0]);
		// The notes are read only after the response callback has fired.
		return request.getNotes();
	}
}
