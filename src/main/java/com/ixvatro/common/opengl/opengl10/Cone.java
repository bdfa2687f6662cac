/*
 * Builds a closed cone or truncated cone on the z axis, centred on the origin, and hands it to
 * setMesh with normal calculation on. Vertices run bottom centre, bottom ring, four side vertices
 * per slice, top ring and top centre, and the index passes below address exactly that layout. Rim
 * points are stored once for a cap and again for the side, so the summed normals stay flat on each
 * cap and on each side slice.
 */
package com.ixvatro.common.opengl.opengl10;

public class Cone extends Mesh {
  public Cone(final float tropRadius, final float bottomRadius, final float height,
          final int sliceCount) {

    float[] vertices;
    short[] indices;

    // Calculate vertices count
    final int verticesCount = sliceCount * 4 + (sliceCount + 1) + (sliceCount + 1);
    // With n slices there are 6n+2 vertices and 4n triangles, n per cap and two per side slice;
    // n=4 gives 26 vertices and 48 shorts.
    final int indicesCount = sliceCount + sliceCount * 2 + sliceCount;

    vertices = new float[verticesCount * 3];
    // The largest index, 6n+1, is cast to short, and draw reads indices as unsigned, so n can go
    // up to 10922.
    indices = new short[indicesCount * 3];

    int idx = 0;
    // This is 2π/n radians, reached through degrees; n=4 gives about 1.5708.
    final float sliceSize = (float) ((360.0f / sliceCount) * Math.PI / 180);

    float angle;

    // Bottom vertex
    vertices[idx++] = 0.0f;
    vertices[idx++] = 0.0f;
    vertices[idx++] = -height / 2.0f;

    // Bottom circle vertices
    for (int i = 0; i < sliceCount; i++) {
      angle = i * sliceSize;
      vertices[idx++] = (float) (Math.cos(angle) * bottomRadius);
      vertices[idx++] = (float) (Math.sin(angle) * bottomRadius);
      vertices[idx++] = -height / 2.0f;
    }

    // Body vertices
    for (int i = 0; i < sliceCount; i++) {
      // Bottom circle vertex
      angle = i * sliceSize;
      vertices[idx++] = (float) (Math.cos(angle) * bottomRadius);
      vertices[idx++] = (float) (Math.sin(angle) * bottomRadius);
      vertices[idx++] = -height / 2.0f;

      // Top circle vertex
      vertices[idx++] = (float) (Math.cos(angle) * tropRadius);
      vertices[idx++] = (float) (Math.sin(angle) * tropRadius);
      vertices[idx++] = height / 2.0f;

      // Bottom circle vertex
      angle = (i + 1) * sliceSize;
      // For the last slice this is about 2π, so the slice ends on the ring's first point.
      vertices[idx++] = (float) (Math.cos(angle) * bottomRadius);
      vertices[idx++] = (float) (Math.sin(angle) * bottomRadius);
      vertices[idx++] = -height / 2.0f;

      // Top circle vertex
      vertices[idx++] = (float) (Math.cos(angle) * tropRadius);
      vertices[idx++] = (float) (Math.sin(angle) * tropRadius);
      vertices[idx++] = height / 2.0f;
    }

    // Top vertices
    for (int i = 0; i < sliceCount; i++) {
      angle = i * sliceSize;
      vertices[idx++] = (float) (Math.cos(angle) * tropRadius);
      vertices[idx++] = (float) (Math.sin(angle) * tropRadius);
      vertices[idx++] = height / 2.0f;
    }

    // Top center vertex
    vertices[idx++] = 0.0f;
    vertices[idx++] = 0.0f;
    vertices[idx++] = height / 2.0f;

    idx = 0;

    // Indices to draw faces from bottom vertex
    for (int i = 0; i < sliceCount - 1; i++) {
      // Putting the larger angle first makes each bottom triangle wind counter-clockwise seen from
      // below, so its normal points down.
      indices[idx++] = 0;
      indices[idx++] = (short) (i + 2);
      indices[idx++] = (short) (i + 1);
    }

    indices[idx++] = 0;
    indices[idx++] = 1;
    indices[idx++] = (short) sliceCount;

    // Indices to draw body quads
    int offset = sliceCount + 1;
    for (int i = 0; i < sliceCount; i++) {
      // Slice i owns vertices offset+4i to offset+4i+3; its quad is split along the diagonal from
      // the next bottom point to the top point into two triangles that face outward when height is
      // positive.
      indices[idx++] = (short) (offset + (i * 4));
      indices[idx++] = (short) (offset + (i * 4) + 2);
      indices[idx++] = (short) (offset + (i * 4) + 1);

      indices[idx++] = (short) (offset + (i * 4) + 2);
      indices[idx++] = (short) (offset + (i * 4) + 3);
      indices[idx++] = (short) (offset + (i * 4) + 1);
    }

    // Indices from top vertex
    offset = verticesCount - sliceCount - 1;
    for (int i = 0; i < sliceCount - 1; i++) {
      // offset is 5n+1, the first top-ring vertex, and verticesCount-1 is the top centre (21 and
      // 25 for n=4); each triangle winds counter-clockwise seen from +z.
      indices[idx++] = (short) (verticesCount - 1);
      indices[idx++] = (short) (offset + i);
      indices[idx++] = (short) ((offset + i + 1) % verticesCount);
    }

    indices[idx++] = (short) (verticesCount - 1);
    indices[idx++] = (short) (verticesCount - 2);
    indices[idx] = (short) offset;

    // Set mesh
    setMesh(vertices, indices, true);
  }
}
