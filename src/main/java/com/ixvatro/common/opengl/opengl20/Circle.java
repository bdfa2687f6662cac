/*
 * Builds a flat disc, or a sector of one, in the y=0 plane around the origin and passes it to init
 * to be drawn as a triangle fan. createVertices gives a centre vertex and segments+1 rim vertices
 * of six floats each, and createIndices lists the centre first and then the rim in reverse.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

public class Circle extends Mesh {

    public Circle(final float radius, final int segments, final float proportion) {
        super();

        final float[] vtxData = createVertices(radius, segments, proportion);
        final short[] indData = createIndices(segments);

        init(vtxData, indData, GLES20.GL_TRIANGLE_FAN, true, false, -1);
    }

    protected short[] createIndices(final int segments) {
        final int iLength = segments + 2;

        final short[] indices = new short[iLength];

        int idx = 0;

        indices[idx] = 0;

        idx++;

        for (short i = 1; i < iLength; i++, idx++) {
            // For segments=4 this yields 0,5,4,3,2,1; walking the rim backwards makes the fan wind
            // counter-clockwise seen from +y, the direction stored in each vertex's last three
            // floats.
            indices[idx] = (short) (iLength - i);
        }

        return indices;
    }

    protected float[] createVertices(final float radius, final int segments,
            final float proportion) {
        final float[] verts = new float[(segments + 2) * 6];

        int idx = 0;

        verts[idx + 0] = 0;
        verts[idx + 1] = 0;
        verts[idx + 2] = 0;
        verts[idx + 3] = 0;
        verts[idx + 4] = 1;
        verts[idx + 5] = 0;

        idx += 6;

        for (int i = 0; i <= segments; i++, idx += 6) {
            // The angle runs from 0 to 2π·proportion as i goes from 0 to segments, so proportion 1
            // closes the circle with the last point repeating the first, and 0.5 gives a half
            // disc.
            verts[idx + 0] = (float) (radius * Math.cos((float) (2 * proportion * Math.PI * i / segments)));
            verts[idx + 1] = 0;
            verts[idx + 2] = (float) (radius * Math.sin((float) (2 * proportion * Math.PI * i / segments)));
            verts[idx + 3] = 0;
            verts[idx + 4] = 1;
            verts[idx + 5] = 0;
        }

        return verts;
    }
}
