package com.ixvatro.common.opengl.opengl10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLES 1.x meshes: their triangles face outwards with a normal for each vertex, and one mesh's
 * colours do not carry over to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshTest {

	private static float dot(FloatBuffer a, int i, FloatBuffer b, int j) {
		return a.get(i) * b.get(j) + a.get(i + 1) * b.get(j + 1) + a.get(i + 2) * b.get(j + 2);
	}

	@Test
	public void cubeFacesOutwardsWithANormalPerVertex() {
		Cube cube = new Cube(2, 2, 2);
		FloatBuffer v = cube.getVerticesBuffer();
		ShortBuffer idx = cube.getIndicesBuffer();
		// Counter-clockwise seen from outside: each triangle's cross product points away from the
		// centre, as does its first corner.
		for (int i = 0; i < idx.capacity(); i += 3) {
			int a = idx.get(i) * 3, b = idx.get(i + 1) * 3, c = idx.get(i + 2) * 3;
			FloatBuffer cross = FloatBuffer.wrap(new float[] {
					(v.get(b + 1) - v.get(a + 1)) * (v.get(c + 2) - v.get(a + 2)) - (v.get(b + 2) - v.get(a + 2)) * (v.get(c + 1) - v.get(a + 1)),
					(v.get(b + 2) - v.get(a + 2)) * (v.get(c) - v.get(a)) - (v.get(b) - v.get(a)) * (v.get(c + 2) - v.get(a + 2)),
					(v.get(b) - v.get(a)) * (v.get(c + 1) - v.get(a + 1)) - (v.get(b + 1) - v.get(a + 1)) * (v.get(c) - v.get(a)) });
			assertTrue("triangle " + i / 3, dot(cross, 0, v, a) > 0);
		}
		FloatBuffer normals = cube.getNormalsBuffer();
		assertEquals(v.capacity(), normals.capacity());
		for (int i = 0; i < v.capacity(); i++) {
			// Each corner's normal points out of the cube, away from all three faces it joins.
			assertTrue("corner " + i / 3, normals.get(i) * v.get(i) > 0);
		}
	}

	@Test
	public void aMeshWithoutColoursDrawsInItsFlatColour() {
		final HashSet<Integer> enabled = new HashSet<Integer>();
		final ArrayList<Boolean> colourArrayAtDraw = new ArrayList<Boolean>();
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glEnableClientState")) {
				enabled.add((Integer) args[0]);
			} else if (method.getName().equals("glDisableClientState")) {
				enabled.remove(args[0]);
			} else if (method.getName().equals("glDrawElements")) {
				colourArrayAtDraw.add(enabled.contains(GL10.GL_COLOR_ARRAY));
			}
			return null;
		});
		Mesh coloured = new Mesh() {
			{
				setMesh(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 }, new short[] { 0, 1, 2 }, false);
				setColors(new float[] { 1, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1 });
			}
		};

		coloured.draw(gl);
		new Cube(1, 1, 1).draw(gl);

		assertTrue(colourArrayAtDraw.get(0));
		assertFalse(colourArrayAtDraw.get(1));
	}
}
