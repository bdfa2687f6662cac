/*
 * Builds an unlit box mesh centred on the origin whose normals all point inward, so a camera
 * inside it sees every face. Each of the six faces has four corners and is split into two
 * triangles, and the vertex and index arrays are handed to the base mesh in one init call.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

public class Skybox extends Mesh {
	public Skybox(float xSize, float ySize, float zSize) {
		setUseLight(false);
		float x = xSize / 2;
		float y = ySize / 2;
		float z = zSize / 2;
		// Each vertex is six floats, a position followed by an inward normal; halving the sizes
		// centres the box, so xSize 10 puts the side faces at x = 5 and x = -5.
		float[] vertexs = new float[] {
		x, y, z, 0, -1, 0,
		x, y, -z, 0, -1, 0,
		-x, y, -z, 0, -1, 0,
		-x, y, z, 0, -1, 0,
		x, -y, z, 0, 1, 0,
		x, -y, -z, 0, 1, 0,
		-x, -y, -z, 0, 1, 0,
		-x, -y, z, 0, 1, 0,
		x, y, z, -1, 0, 0,
		x, -y, z, -1, 0, 0,
		x, -y, -z, -1, 0, 0,
		x, y, -z, -1, 0, 0,
		-x, y, z, 1, 0, 0,
		-x, -y, z, 1, 0, 0,
		-x, -y, -z, 1, 0, 0,
		-x, y, -z, 1, 0, 0,
		x, y, z, 0, 0, -1,
		-x, y, z, 0, 0, -1,
		-x, -y, z, 0, 0, -1,
		x, -y, z, 0, 0, -1,
		x, y, -z, 0, 0, 1,
		-x, y, -z, 0, 0, 1,
		-x, -y, -z, 0, 0, 1,
		x, -y, -z, 0, 0, 1,
		};
		short[] indices = new short[]{
		0, 2, 1,
		2, 0, 3,
		6, 4, 5,
		4, 6, 7,
		8, 10, 9,
		10, 8, 11,
		12, 13, 14,
		14, 15, 12,
		16, 18, 17,
		18, 16, 19,
		20, 21, 22,
		22, 23, 20
		};
		init(vertexs, indices, GLES20.GL_TRIANGLES, true, false, -1);
	}
}
