/*
 * Builds a flat line grid over the unit square from -0.5 to 0.5 on x and z at y=0, drawn by init
 * as GL_LINES. createGridVertices writes two endpoints per line, first the lines running along z
 * and then those along x. createGridIndices numbers every vertex in order, so each consecutive
 * pair forms one line.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

public class Grid extends Mesh {

    public Grid(final int xSegments, final int zSegments) {
        super();

        final float[] vertices = createGridVertices(xSegments, zSegments);
        final short[] indices = createGridIndices(xSegments, zSegments);

        init(vertices, indices, GLES20.GL_LINES, false, false, -1);
    }

    protected short[] createGridIndices(final int xSegments, final int zSegments) {
        // There are segments+1 lines per axis with two endpoints each; xSegments=2 and zSegments=3
        // give 14 indices.
        final int length = (xSegments + zSegments + 2) * 2;

        final short[] indices = new short[length];
        for (int i = 0; i < length; i++) {
            indices[i] = (short) i;
        }

        return indices;
    }

    protected float[] createGridVertices(final int xSegments, final int zSegments) {
        final float[] vertices = new float[(xSegments * 2 + zSegments * 2 + 4) * 3];

        int idx = 0;

        for (int i = 0; i <= xSegments; i++) {
            // The step is 1/xSegments, so for xSegments=2 the lines sit at x = -0.5, 0 and 0.5;
            // zero makes the step infinite and x NaN.
            final float x = -0.5f + (1.0f / xSegments) * i;

            vertices[idx + 0] = x;
            vertices[idx + 1] = 0;
            vertices[idx + 2] = -0.5f;

            vertices[idx + 3] = x;
            vertices[idx + 4] = 0;
            vertices[idx + 5] = 0.5f;

            idx += 6;
        }

        // This is the float offset where the x-direction lines start, right after the
        // 2(xSegments+1) endpoints above; it is 18 for xSegments=2.
        final int row = (xSegments + 1) * 2 * 3;

        idx = 0;

        for (int i = 0; i <= zSegments; i++) {
            final float z = -0.5f + (1.0f / zSegments) * i;

            vertices[row + idx + 0] = -0.5f;
            vertices[row + idx + 1] = 0;
            vertices[row + idx + 2] = z;

            vertices[row + idx + 3] = 0.5f;
            vertices[row + idx + 4] = 0;
            vertices[row + idx + 5] = z;

            idx += 6;
        }

        return vertices;
    }
}
