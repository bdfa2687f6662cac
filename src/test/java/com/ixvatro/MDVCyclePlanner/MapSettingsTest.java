package com.ixvatro.MDVCyclePlanner;

import static com.ixvatro.MDVCyclePlanner.AppTestSupport.settleAndTick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.ixvatro.MVVCyclePlanner.MVVCyclePlannerActivity;
import com.ixvatro.common.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import map.MapView;

import server.StandInServer;

/**
 * The map settings behind the layers button, which this app hides: the map type, offered when the
 * config names satellite tiles, and the kinds of places shown on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

	@Test
	public void theMapSettingsSwitchTheMapTypeAndShowOrHidePlaces() {
		StandInServer.start();
		MVVCyclePlannerActivity app = Robolectric.buildActivity(MVVCyclePlannerActivity.class).setup().get();
		// This is set before the click below because the dialog is built on that click; with a
		// satellite URL in the config, the types list offers the satellite entry at position 1.
		AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl = "https://rad.transit.example/tiles-sat/";
		MapView map = app.findViewById(R.id.map_view);
		app.layersButton.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();

		ListView types = dialog.findViewById(R.id.map_types_listview);
		assertEquals(app.getString(R.string.map_type_sat), ((CheckedTextView) types.getAdapter().getView(1, null, types)).getText().toString());
		types.getAdapter().getView(1, null, types).performClick();
		assertEquals("sat", map.getMapType());
		// A row freshly built by the adapter shows the selection, since getView is given no view
		// to reuse.
		assertTrue(((CheckedTextView) types.getAdapter().getView(1, null, types)).isChecked());

		ListView places = dialog.findViewById(R.id.poi_list_view);
		CheckedTextView stops = (CheckedTextView) places.getAdapter().getView(0, null, places);
		assertEquals(app.getString(R.string.poi_category_stops), stops.getText().toString());
		stops.performClick();
		// the stations of the stand-in's place list around the map's centre
		for (int i = 0; i < 200 && map.getPoiCount() == 0; i++)
			settleAndTick();
		assertEquals(11, map.getPoiCount());
		stops.performClick();
		settleAndTick();
		assertEquals(0, map.getPoiCount());
		assertFalse(((CheckedTextView) places.getAdapter().getView(0, null, places)).isChecked());
	}
}
