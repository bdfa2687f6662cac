/*
 * Builds an axis-aligned box centred on the origin for GL_TRIANGLES drawing. Each face has its own
 * four vertices of six floats, position then the face's outward unit axis, so every corner appears
 * three times and each face keeps its own direction. Thirty-six indices split each face into two
 * triangles.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

/**
 * A cube mesh for GLES 2.0
 *
 */
public class Cube extends Mesh {

    /**
     * Creates a cube mesh having given parameters in it's size;
     *
     * @param width
     *            Width of the cube
     * @param height
     *            Height of the cube
     * @param depth
     *            Depth of the cube
     */
    public Cube(final float width, final float height, final float depth) {
        super();

        final float w = width / 2;
        final float h = height / 2;
        final float d = depth / 2;

        // The 24 vertices come in six groups of four, +y, -y, +x, -x, +z and -z, with group k
        // starting at vertex 4k.
        float[] vtxData = new float[] {
                +w, +h, +d, 0, +1, 0,
                +w, +h, -d, 0, +1, 0,
                -w, +h, -d, 0, +1, 0,
                -w, +h, +d, 0, +1, 0,

                +w, -h, +d, 0, -1, 0,
                +w, -h, -d, 0, -1, 0,
                -w, -h, -d, 0, -1, 0,
                -w, -h, +d, 0, -1, 0,

                +w, +h, +d, +1, 0, 0,
                +w, -h, +d, +1, 0, 0,
                +w, -h, -d, +1, 0, 0,
                +w, +h, -d, +1, 0, 0,

                -w, +h, +d, -1, 0, 0,
                -w, -h, +d, -1, 0, 0,
                -w, -h, -d, -1, 0, 0,
                -w, +h, -d, -1, 0, 0,

                +w, +h, +d, 0, 0, +1,
                -w, +h, +d, 0, 0, +1,
                -w, -h, +d, 0, 0, +1,
                +w, -h, +d, 0, 0, +1,

                +w, +h, -d, 0, 0, -1,
                -w, +h, -d, 0, 0, -1,
                -w, -h, -d, 0, 0, -1,
                +w, -h, -d, 0, 0, -1};

        // Orders differ per face so that every triangle winds counter-clockwise seen from outside;
        // for +y, vertices 0,1,2 at (+w,+d), (+w,-d), (-w,-d) turn counter-clockwise viewed from
        // above.
        short[] indexData = new short[] {
                0, 1, 2, 2, 3, 0,
                6, 5, 4, 4, 7, 6,
                8, 9, 10, 10, 11, 8,
                12, 14, 13, 14, 12, 15,
                16, 17, 18, 18, 19, 16,
                20, 22, 21, 22, 20, 23};

        init(vtxData, indexData, GLES20.GL_TRIANGLES, true, false, -1);
    }
}
