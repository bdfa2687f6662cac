/*
 * Looks up named Helmert parameter sets and checks that each of the seven numeric fields lands in
 * the right member. It also checks that two sets report different types and that an unknown name
 * gives null.
 */
package com.ixvatro.efa.util.coords.transformation.helmert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelmertTransformationParameterHelperTest {

	@Test
	public void namedSetsAreParsedInFieldOrder() {
		// The British set has a doubled space before its scale and a second type.
		HelmertTransformationParameter osgb = HelmertTransformationParameterHelper.getHelmertTransformationParameter("WGS84_TO_OSGB36_GREAT_BRITAIN_1");
		assertEquals(2, osgb.type);
		// A delta of 0 demands the exact parsed value for each field.
		assertEquals(446.448, osgb.translationX, 0);
		assertEquals(-125.157, osgb.translationY, 0);
		assertEquals(542.060, osgb.translationZ, 0);
		assertEquals(0.1502, osgb.rotationX, 0);
		assertEquals(0.2470, osgb.rotationY, 0);
		assertEquals(0.8421, osgb.rotationZ, 0);
		assertEquals(-20.4889, osgb.scaling, 0);

		assertEquals(1, HelmertTransformationParameterHelper.getHelmertTransformationParameter("BESSEL_1841_TO_WGS84_GERMANY_2").type);
		// No set is registered under this name, so the lookup returns null rather than throwing.
		assertNull(HelmertTransformationParameterHelper.getHelmertTransformationParameter("WGS84_TO_ED50"));
	}
}
