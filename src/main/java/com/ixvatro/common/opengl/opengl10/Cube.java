package com.ixvatro.common.opengl.opengl10;

public class Cube extends Mesh {

  public Cube(final float width, final float height, final float length) {
    final float w = width / 2;
    final float h = height / 2;
    final float d = length / 2;

    // Eight corners shared by all faces. Corners 0-3 lie at -d, and 4-7 repeat them at +d.
    final float vertices[] = new float[] { -w, -h, -d, w, -h, -d, w, h, -d, -w, h, -d, -w, -h, d,
            w, -h, d, w, h, d, -w, h, d };

    // Two triangles per face, 12 in all.
    final short indices[] = new short[] { 0, 4, 5, 0, 5, 1, 1, 5, 6, 1, 6, 2, 2, 6, 7, 2, 7, 3, 3, 7,
            4, 3, 4, 0, 4, 7, 6, 4, 6, 5, 3, 0, 1, 3, 1, 2 };
    setMesh(vertices, indices, true);
  }

}
