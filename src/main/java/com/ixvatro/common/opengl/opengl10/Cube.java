package com.ixvatro.common.opengl.opengl10;

public class Cube extends Mesh {

  public Cube(final float width, final float height, final float length) {
    final float w = width / 2;
    final float h = height / 2;
    final float d = length / 2;

    // Eight corners shared by all faces. Corners 0-3 lie at -d, and 4-7 repeat them at +d.
    final float vertices[] = new float[] { -w, -h, -d, w, -h, -d, w, h, -d, -w, h, -d, -w, -h, d,
            w, -h, d, w, h, d, -w, h, d };

    // Two triangles per face, 12 in all, each counter-clockwise seen from outside the cube.
    final short indices[] = new short[] { 0, 5, 4, 0, 1, 5, 1, 6, 5, 1, 2, 6, 2, 7, 6, 2, 3, 7, 3, 4,
            7, 3, 0, 4, 4, 6, 7, 4, 5, 6, 3, 1, 0, 3, 2, 1 };
    setMesh(vertices, indices, true);
  }

}
