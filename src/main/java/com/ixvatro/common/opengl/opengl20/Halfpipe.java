/*
 * Builds a half-pipe trough: a lower semicircle of radius 0.75 extruded between z = 0.825 and z =
 * 0.975, drawn as one triangle strip of interleaved positions and radial normals.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

public class Halfpipe extends Mesh
{
	public Halfpipe(int numVertices){

		super();
		float vertices[] = createVertices(numVertices);
		short indices[] = createIndices(numVertices);
		init(vertices, indices, GLES20.GL_TRIANGLE_STRIP, true, false, -1);
	}

	protected short[] createIndices(int numVertices)
	{
		short indices[] = new short[(numVertices+1)*2];

		for (short i = 0; i< indices.length; i++)
			indices[i] = i;

		return indices;
	}

	protected float[] createVertices(int numVertices)
	{
		final double radius = 1.0;

		// With numVertices 4, dx is 0.5 and x steps through -1, -0.5, 0, 0.5, 1.
		float dx = 2f/numVertices;

		float x, y = 0;

		// two vertices (position + normal) per step
		int numFloats = (numVertices+1)*6*2;

		float vertices[] = new float[numFloats];

		int i = 0;

		for (int m = 0; m<numVertices+1; m++){
			x = -1f+m*dx;
			// The unit-circle point (x, y) is also the normal; the positions scale it by 0.75.
			y = (float)-Math.sqrt(radius-x*x);

			vertices[i++] = 0.75f*x;
			vertices[i++] = 0.75f*y;
			vertices[i++] = 0.97499996f;
			vertices[i++] = x;
			vertices[i++] = y;
			vertices[i++] = 0f;

			vertices[i++] = 0.75f*x;
			vertices[i++] = 0.75f*y;
			vertices[i++] = 0.82500005f;
			vertices[i++] = x;
			vertices[i++] = y;
			vertices[i++] = 0f;
		}

		return vertices;
	}
}
