/*
 * Builds a closed cone or frustum centred on the origin along z, derives per-vertex normals with
 * Mesh.calculateNormals, merges them with the positions and passes the result to init as indexed
 * GL_TRIANGLES. Positions go bottom centre, bottom ring, four vertices per side slice, top ring
 * and top centre, so cap rims and side rims are separate vertices. The three index passes must
 * match that layout: a bottom fan, two triangles per slice and a top fan.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

public class Cone extends Mesh {
    
    public Cone(final float topRadius, final float bottomRadius, final float height,
            final int sliceCount) {
        super();

        // Calculate vertices count
        final int verticesCount = sliceCount * 4 + (sliceCount + 1) + (sliceCount + 1);
        // n slices give 6n+2 vertices and 4n triangles (n bottom, 2n side, n top); for n=8 that is
        // 50 vertices and 96 shorts.
        final int indicesCount = sliceCount + sliceCount * 2 + sliceCount;

        final float[] vertices = new float[verticesCount * 3];
        final short[] indices = new short[indicesCount * 3];

        
        int idx = 0;
        // The slice angle is 2π/n in radians, so the last slice ends at about 2π, back on the
        // first ring point.
        final float sliceSize = (float) ((360.0f / sliceCount) * Math.PI / 180);
        
        float angle;
        
        // Bottom vertex
        vertices[idx++] = 0.0f;
        vertices[idx++] = 0.0f;
        vertices[idx++] = -height / 2.0f;

        // Bottom circle vertices
        for (int i = 0; i < sliceCount; i++) {
            angle = (i * sliceSize);

            vertices[idx++] = (float) (Math.cos(angle) * bottomRadius);
            vertices[idx++] = (float) (Math.sin(angle) * bottomRadius);
            vertices[idx++] = -height / 2.0f;
        }

        // Body vertices
        for (int i = 0; i < sliceCount; i++) {
            // Each slice writes four vertices, bottom then top at angle i and then bottom then top
            // at angle i+1, which the body indices below address as offset+4i to offset+4i+3.
            angle = (i * sliceSize);

            // Bottom circle vertex
            vertices[idx++] = (float) (Math.cos(angle) * bottomRadius);
            vertices[idx++] = (float) (Math.sin(angle) * bottomRadius);
            vertices[idx++] = -height / 2.0f;

            // Top circle vertex
            vertices[idx++] = (float) (Math.cos(angle) * topRadius);
            vertices[idx++] = (float) (Math.sin(angle) * topRadius);
            vertices[idx++] = +height / 2.0f;

            angle = ((i + 1) * sliceSize);

            // Bottom circle vertex
            vertices[idx++] = (float) (Math.cos(angle) * bottomRadius);
            vertices[idx++] = (float) (Math.sin(angle) * bottomRadius);
            vertices[idx++] = -height / 2.0f;

            // Top circle vertex
            vertices[idx++] = (float) (Math.cos(angle) * topRadius);
            vertices[idx++] = (float) (Math.sin(angle) * topRadius);
            vertices[idx++] = height / 2.0f;
        }

        // Top vertices
        for (int i = 0; i < sliceCount; i++) {
            angle = (i * sliceSize);

            vertices[idx++] = (float) (Math.cos(angle) * topRadius);
            vertices[idx++] = (float) (Math.sin(angle) * topRadius);
            vertices[idx++] = height / 2.0f;
        }

        // Top center vertex
        vertices[idx++] = 0.0f;
        vertices[idx++] = 0.0f;
        vertices[idx++] = height / 2.0f;

        idx = 0;

        // Indices to draw faces from bottom vertex
        for (int i = 0; i < sliceCount - 1; i++) {
            // Bottom ring vertices are 1 to n; listing angle i+1 before angle i makes each
            // triangle counter-clockwise seen from below.
            indices[idx++] = 0;
            indices[idx++] = (short) (i + 2);
            indices[idx++] = (short) (i + 1);
        }

        // The closing triangle joins the last ring vertex, n, back to vertex 1 at angle zero.
        indices[idx++] = 0;
        indices[idx++] = 1;
        indices[idx++] = (short) sliceCount;

        // Indices to draw body quads
        int offset = sliceCount + 1;
        for (int i = 0; i < sliceCount; i++) {
            // offset n+1 is the first body vertex; each quad splits along the diagonal from the
            // next bottom point to the top point into two triangles, counter-clockwise seen from
            // outside when height is positive.
            indices[idx++] = (short) (offset + (i * 4));
            indices[idx++] = (short) (offset + (i * 4) + 2);
            indices[idx++] = (short) (offset + (i * 4) + 1);

            indices[idx++] = (short) (offset + (i * 4) + 2);
            indices[idx++] = (short) (offset + (i * 4) + 3);
            indices[idx++] = (short) (offset + (i * 4) + 1);
        }

        // Indices from top vertex
        offset = verticesCount - sliceCount - 1;
        // offset is now 5n+1, the first top-ring vertex, and verticesCount-1 is the top centre (41
        // and 49 for n=8); centre, angle i, angle i+1 winds counter-clockwise seen from +z.
        for (int i = 0; i < sliceCount - 1; i++) {
            indices[idx++] = (short) (verticesCount - 1);
            indices[idx++] = (short) (offset + i);
            indices[idx++] = (short) ((offset + i + 1) % verticesCount);
        }

        // Closes the top fan from the last top-ring vertex, verticesCount-2, back to offset.
        indices[idx++] = (short) (verticesCount - 1);
        indices[idx++] = (short) (verticesCount - 2);
        indices[idx] = (short) offset;
        
        // Set mesh
        final float[] normals = Mesh.calculateNormals(vertices, indices);
        final float[] data = Mesh.mergeVerticesAndNormals(vertices, normals);

        // init gets the merged array rather than the bare positions, with the same indices.
        init(data, indices, GLES20.GL_TRIANGLES, true, false, -1);

    }

}
