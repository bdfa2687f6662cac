package com.ixvatro.efa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MathHelperTest {

	/**
	 * Route ribbons meet at the crossing of their edge lines; parallel edges have none.
	 */
	@Test
	public void intersectsInfiniteLines() {
		PointF p = MathHelper.getLineIntersection(new PointF(0, 0), new PointF(1, 1), new PointF(4, 0), new PointF(3, 1));
		assertEquals(2, p.x, 1e-6);
		assertEquals(2, p.y, 1e-6);
		assertNull(MathHelper.getLineIntersection(new PointF(0, 0), new PointF(1, 0), new PointF(0, 1), new PointF(2, 1)));
	}
}
