package com.ixvatro.efa.ui.views.disruption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineStatusListAdapterTest {

	private static LineStatus status(String name, int mot, boolean favorite) {
		Line line = new Line();
		line.setName(name);
		line.setMotType(mot);
		return new LineStatus(line, favorite);
	}

	/**
	 * Lines are listed favourites first, then by means of transport, then numbered lines by
	 * number ahead of the others by name; each row shows its line.
	 */
	@Test
	public void linesAreSortedAsTheyAreAdded() {
		AppConfig.init(new AppConfig());
		LineStatusListAdapter adapter = new LineStatusListAdapter(RuntimeEnvironment.getApplication());
		adapter.add(status("Bus X", 5, false));
		adapter.add(status("S8", 1, false));
		adapter.add(status("U3", 2, true));
		adapter.add(status("S20", 1, false));
		adapter.add(status("Airport", 1, false));
		adapter.add(status("S1", 1, false));

		String[] expected = { "U3", "S1", "S8", "S20", "Airport", "Bus X" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], adapter.getItem(i).getLine().getName());
		}
		ViewGroup row = (ViewGroup) adapter.getView(1, null, null);
		assertEquals("S1", ((TextView) row.getChildAt(1)).getText().toString());
	}

	/** A note's view declared in a layout without a style takes the default colours and sizes. */
	@Test
	public void disruptionViewWithoutStyleTakesTheDefaults() {
		DisruptionView view = new DisruptionView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		Note note = new Note();
		note.setHeader("Works on the S8");
		view.setNote(note);

		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		assertTrue(view.getMeasuredHeight() > 0);
	}
}
