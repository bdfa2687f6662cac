package com.ixvatro.common.opengl.opengl20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.ixvatro.common.R;
import com.ixvatro.common.opengl.opengl20.camera.FreeLookCamera;
import com.ixvatro.common.opengl.opengl20.camera.RotatingSpectatorCamera;
import com.ixvatro.common.opengl.opengl20.font.Mdv3DFont;
import com.ixvatro.efa.basic.Route;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Meshes build their vertex and index data; a group draws its children in its own frame. There is
 * no GL here, so a shadow hands out buffer ids and records what is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeshTest.RecordingGLES20.class)
public class MeshTest {

	@Implements(GLES20.class)
	public static class RecordingGLES20 extends ShadowGLES20 {
		static int nextBuffer;
		/** Sizes in bytes of the vertex (array) buffers uploaded, in order; likewise the index buffers. */
		static final ArrayList<Integer> vertexBytes = new ArrayList<Integer>();
		static final ArrayList<Integer> indexBytes = new ArrayList<Integer>();
		static float[] lastMvp;
		/** The floats of the last vertex buffer uploaded, and the number of draw calls. */
		static float[] lastVertices;
		static int draws;

		@Implementation
		protected static void glGenBuffers(int n, int[] buffers, int offset) {
			for (int i = 0; i < n; i++) {
				buffers[offset + i] = ++nextBuffer;
			}
		}

		@Implementation
		protected static void glBufferData(int target, int size, Buffer data, int usage) {
			(target == GLES20.GL_ARRAY_BUFFER ? vertexBytes : indexBytes).add(size);
			if (target == GLES20.GL_ARRAY_BUFFER) {
				lastVertices = new float[size / 4];
				((FloatBuffer) data).get(lastVertices);
			}
		}

		@Implementation
		protected static void glDrawElements(int mode, int count, int type, int offset) {
			draws++;
		}

		@Implementation
		protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
			lastMvp = value.clone();
		}
	}

	@Before
	public void clear() {
		RecordingGLES20.vertexBytes.clear();
		RecordingGLES20.indexBytes.clear();
		RecordingGLES20.draws = 0;
	}

	@Test
	public void meshesUploadTheirVertices() {
		new Cube(1, 2, 3);
		// 24 vertices of position and normal, 12 triangles.
		assertEquals(24 * 6 * 4, (int)RecordingGLES20.vertexBytes.get(0));
		assertEquals(36 * 2, (int)RecordingGLES20.indexBytes.get(0));

		Route route = new Route();
		route.addPoint(0, 0);
		route.addPoint(10, 0);
		route.addPoint(10, 10);
		new RouteMesh(route, 1);
		// Two vertices per point and two per end cap, positions only.
		assertEquals(10 * 3 * 4, (int)RecordingGLES20.vertexBytes.get(1));

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Mdv3DFont.loadFont(activity, R.raw.mdv3d_font);
		new Mdv3DFont("17");
		// One ribbon per character: "1" has 3 points, "7" has 3.
		assertEquals(4, RecordingGLES20.vertexBytes.size());
		assertEquals(10 * 3 * 4, (int)RecordingGLES20.vertexBytes.get(2));
	}

	@Test
	public void groupDrawsChildrenInItsFrame() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Shader shader = new Shader(activity);
		FreeLookCamera camera = new FreeLookCamera();
		camera.setView(0, 0, 5, 0, 0, 0);

		Group group = new Group();
		group.setPosition(1, 0, 0);
		Cube cube = new Cube(1, 1, 1);
		cube.setPosition(0, 2, 0);
		group.addChild(cube);

		float[] identity = new float[16];
		Matrix.setIdentityM(identity, 0);
		group.draw(identity, shader, camera, new float[] { 0, 1, 0 });

		// The cube's centre lands at the group's offset plus its own, 5 in front of the eye.
		float[] centre = new float[4];
		Matrix.multiplyMV(centre, 0, RecordingGLES20.lastMvp, 0, new float[] { 0, 0, 0, 1 }, 0);
		assertArrayEquals(new float[] { 1, 2, -5, 1 }, centre, 1e-5f);
	}

	@Test
	public void aHairpinKeepsBothSidesOfTheRibbon() {
		Route route = new Route();
		route.addPoint(0, 0);
		route.addPoint(10, 0);
		route.addPoint(0, 1);
		new RouteMesh(route, 1);
		// The offset lines barely cross, so the corner falls back to each side's offset end.
		float[] corner = new float[6];
		System.arraycopy(RecordingGLES20.lastVertices, 12, corner, 0, 6);
		assertArrayEquals(new float[] { 10, 0, -1, 10, 0, 1 }, corner, 1e-5f);
	}

	@Test
	public void textIsDrawnOneCallPerCharacter() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Mdv3DFont.loadFont(activity, R.raw.mdv3d_font);
		float[] identity = new float[16];
		Matrix.setIdentityM(identity, 0);
		new Mdv3DFont("17").draw(identity, new Shader(activity), new FreeLookCamera(), new float[] { 0, 1, 0 });
		assertEquals(2, RecordingGLES20.draws);
	}

	@Test
	public void aCharacterWithoutGlyphKeepsItsPlace() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Mdv3DFont.loadFont(activity, R.raw.mdv3d_font);
		FreeLookCamera camera = new FreeLookCamera();
		camera.setView(0, 0, 5, 0, 0, 0);
		float[] identity = new float[16];
		Matrix.setIdentityM(identity, 0);
		new Mdv3DFont("1 7").draw(identity, new Shader(activity), camera, new float[] { 0, 1, 0 });
		// The space draws nothing; the "7" stands third, 5 in front of the eye.
		assertEquals(2, RecordingGLES20.draws);
		float[] origin = new float[4];
		Matrix.multiplyMV(origin, 0, RecordingGLES20.lastMvp, 0, new float[] { 0, 0, 0, 1 }, 0);
		assertArrayEquals(new float[] { 2, 0, -5, 1 }, origin, 1e-5f);
	}

	@Test
	@Config(instrumentedPackages = "com.ixvatro.common.opengl.opengl20.camera")
	public void theSpectatorCirclesItsTargetAtItsSpeed() {
		RotatingSpectatorCamera camera = new RotatingSpectatorCamera(new float[] { 5, 0, 0 }, 2, 0, 90);
		// Instrumented, the camera reads Robolectric's clock, so exactly 500 ms pass.
		SystemClock.sleep(500);
		camera.tick();
		float[] eye = new float[16];
		Matrix.invertM(eye, 0, camera.viewMatrix, 0);
		// 45 degrees round the target at distance 2.
		assertArrayEquals(new float[] { 5 + (float)Math.sqrt(2), 0, (float)Math.sqrt(2) },
				new float[] { eye[12], eye[13], eye[14] }, 1e-4f);
	}
}
