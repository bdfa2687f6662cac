/*
 * Checks that OdvListAdapter clears a row's click listener and clickability when a row first built
 * for an ordinary place is reused as the convertView for a header entry.
 */
package com.ixvatro.efa.ui.views.odv;

import static org.junit.Assert.assertFalse;

import android.view.View;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OdvListAdapterTest {

	private static Odv odv(String type, String name) {
		Odv odv = new Odv("MRCV");
		odv.setType(type);
		odv.setName(name);
		return odv;
	}

	/** A place's row, reused for a header, no longer answers a tap. */
	@Test
	public void aReusedRowShowingAHeaderIsNotClickable() {
		AppConfig.init(new AppConfig());
		OdvListAdapter adapter = new OdvListAdapter(RuntimeEnvironment.getApplication());
		// The expected positions rely on server order keeping items as added, so position 0 is the
		// stop and position 1 the header.
		adapter.setSortOder("SERVER_ORDER");
		adapter.add(odv("stop", "Marienplatz"));
		adapter.add(odv(Odv.TYPE_HEADER, "Addresses"));
		adapter.setViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		View row = adapter.getView(0, null, null);
		// Passing the first row back as convertView forces reuse, so a listener set on the stop
		// row could carry over to the header.
		View header = adapter.getView(1, row, null);

		assertFalse(header.hasOnClickListeners());
		assertFalse(header.isClickable());
	}
}
