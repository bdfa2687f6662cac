package com.ixvatro.common.opengl.opengl10;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base for GLES 1.x meshes. Subclasses pass vertices and triangle indices to setMesh, and draw
 * renders them with the public position, rotation in degrees, and scale.
 */
public class Mesh {
  private FloatBuffer colorBuffer = null;
  private ShortBuffer indicesBuffer = null;
  private int numOfIndices = -1;

  private final float[] rgba = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

  private FloatBuffer normalsBuffer;

  public float rx = 0.0f;
  public float ry = 0.0f;
  public float rz = 0.0f;
  public float sx = 1.0f;
  public float sy = 1.0f;
  public float sz = 1.0f;

  private FloatBuffer verticesBuffer = null;

  public float x = 0.0f;
  public float y = 0.0f;

  public float z = 0.0f;

  /**
   * Draws with back-face culling, so only triangles wound counter-clockwise toward the viewer
   * show. The translate, rotate and scale stay on the current matrix after return, so consecutive
   * draws compound unless the caller saves and restores it.
   */
  public void draw(final GL10 gl) {
    gl.glFrontFace(GL10.GL_CCW);
    gl.glEnable(GL10.GL_CULL_FACE);
    gl.glCullFace(GL10.GL_BACK);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);

    if (normalsBuffer != null) {
      gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
      // GL_NORMALIZE rescales normals that glScalef would otherwise stretch.
      gl.glEnable(GL10.GL_NORMALIZE);
      gl.glNormalPointer(GL10.GL_FLOAT, 0, normalsBuffer);
    }

    // Flat colour, used when no per-vertex colour array is set.
    gl.glColor4f(rgba[0], rgba[1], rgba[2], rgba[3]);

    if (colorBuffer != null) {
      gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
      gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
    }

    // These apply to vertices in reverse order: scale first, then rotation about z, y and x, then
    // translation.
    gl.glTranslatef(x, y, z);

    gl.glRotatef(rx, 1.0f, 0.0f, 0.0f);
    gl.glRotatef(ry, 0.0f, 1.0f, 0.0f);
    gl.glRotatef(rz, 0.0f, 0.0f, 1.0f);

    gl.glScalef(sx, sy, sz);

    gl.glDrawElements(GL10.GL_TRIANGLES, numOfIndices, GL10.GL_UNSIGNED_SHORT, indicesBuffer);

    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    // Else the next mesh without colours would read this one's colour array.
    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    gl.glDisable(GL10.GL_CULL_FACE);
  }

  public FloatBuffer getColorBuffer() {
    return colorBuffer;
  }

  public ShortBuffer getIndicesBuffer() {
    return indicesBuffer;
  }

  public FloatBuffer getNormalsBuffer() {
    return normalsBuffer;
  }

  /**
   * Returns the live array, so writes to it change the draw colour.
   */
  public float[] getRgba() {
    return rgba;
  }

  public FloatBuffer getVerticesBuffer() {
    return verticesBuffer;
  }

  protected void setColor(final float r, final float g, final float b, final float a) {
    rgba[0] = r;
    rgba[1] = g;
    rgba[2] = b;
    rgba[3] = a;
  }

  protected void setColors(final float[] colors) {
    // Four bytes per float, in native order as GL expects. colors holds four values (RGBA) per
    // vertex, matching glColorPointer size 4.
    final ByteBuffer vbb = ByteBuffer.allocateDirect(colors.length * 4);
    vbb.order(ByteOrder.nativeOrder());
    colorBuffer = vbb.asFloatBuffer();
    // Rewind after put so GL reads from the start. The cast to Buffer keeps the call linking on
    // runtimes whose FloatBuffer has no position(int) override.
    colorBuffer.put(colors);
    ((Buffer) colorBuffer).position(0);
  }

  /**
   * indices must hold whole triangles (length a multiple of 3), and each index points at an x,y,z
   * triple in vertices. Every call replaces all buffers.
   */
  protected void setMesh(final float[] vertices, final short[] indices, final boolean calculateNormals) {

    final ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
    vbb.order(ByteOrder.nativeOrder());
    verticesBuffer = vbb.asFloatBuffer();
    verticesBuffer.put(vertices);
    ((Buffer) verticesBuffer).position(0);

    final ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
    ibb.order(ByteOrder.nativeOrder());
    indicesBuffer = ibb.asShortBuffer();
    indicesBuffer.put(indices);
    ((Buffer) indicesBuffer).position(0);

    numOfIndices = indices.length;

    if (calculateNormals) {
      // GL reads one normal per vertex, by vertex index: each vertex gets the sum of the normals
      // of the triangles that share it, brought to unit length. A vertex used by no triangle, or
      // only by degenerate ones, gets NaN components.
      final float[] normals = new float[vertices.length];
      final float[] face = new float[3];

      for (int i = 0; i < indices.length; i += 3) {
        final int first = indices[i] * 3;
        final int second = indices[i + 1] * 3;
        final int third = indices[i + 2] * 3;

        // Edge from the first to the second vertex of the face
        final float[] v1 = new float[] { vertices[second] - vertices[first],
                vertices[second + 1] - vertices[first + 1], vertices[second + 2] - vertices[first + 2] };

        // Edge from the second to the third vertex of the face
        final float[] v2 = new float[] { vertices[third] - vertices[second],
                vertices[third + 1] - vertices[second + 1], vertices[third + 2] - vertices[second + 2] };

        // Cross product of the two edges. For (0,0,0),(1,0,0),(0,1,0) it is (0,0,1), on the side
        // from which the triangle winds counter-clockwise. Its length is twice the triangle's
        // area, so larger triangles weigh more and a degenerate one adds nothing.
        face[0] = v1[1] * v2[2] - v1[2] * v2[1];
        face[1] = v1[2] * v2[0] - v1[0] * v2[2];
        face[2] = v1[0] * v2[1] - v1[1] * v2[0];

        for (int k = 0; k < 3; k++) {
          normals[first + k] += face[k];
          normals[second + k] += face[k];
          normals[third + k] += face[k];
        }

        // Logs every triangle at verbose level.
        Log.v("Mesh", "Normal for face with indices (" + indices[i] + ","
                + indices[i + 1] + "," + indices[i + 2] + ") is (" + face[0] + ","
                + face[1] + "," + face[2] + ")");
      }

      for (int v = 0; v < normals.length; v += 3) {
        final float n = (float) Math.sqrt((normals[v] * normals[v]) + (normals[v + 1] * normals[v + 1])
                + (normals[v + 2] * normals[v + 2]));
        normals[v] /= n;
        normals[v + 1] /= n;
        normals[v + 2] /= n;
      }

      final ByteBuffer nbb = ByteBuffer.allocateDirect(normals.length * 4);
      nbb.order(ByteOrder.nativeOrder());
      normalsBuffer = nbb.asFloatBuffer();
      normalsBuffer.put(normals);
      ((Buffer) normalsBuffer).position(0);
    } else {
      normalsBuffer = null;
    }
  }
}
