/*
 * Holds one indexed GPU mesh together with its transform, color and lighting flag. Subclasses fill
 * vertex and index arrays in their constructor and pass them to init, which generates a vertex and
 * an index buffer object, uploads both and records the interleaved layout; before that, and after
 * deleteBuffers, both ids are 0 and draw returns at once. Each draw builds the model matrix from
 * the parent matrix and the position, rotation and scale fields, hands color, light and matrices
 * to the Shader and Camera, binds attribute locations 3, 4 and 5 to the interleaved data and draws
 * the index buffer.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Mesh
{
	private final static String LTAG = "Mesh";

	private final static int BYTES_PER_FLOAT = Float.SIZE / Byte.SIZE;
	private final static int BYTES_PER_SHORT = Short.SIZE / Byte.SIZE;

	private boolean useNormals;
	private boolean useTexCoords;

	private int indexBufferId;
	/**
	 * Floats per vertex: 3 for position, plus 3 with normals, plus 2 with texture coordinates.
	 */
	private int numComponents;
	private int numIndices;

	private boolean useLight;

	/**
	 * Byte distance between vertex records, e.g. 32 for position, normal and texture coordinates
	 * (8 floats of 4 bytes).
	 */
	private int stride;
	/**
	 * Primitive mode handed to glDrawElements, such as GL_TRIANGLES or GL_TRIANGLE_STRIP.
	 */
	private int type;
	private int vertexBufferId;

	/**
	 * RGB sent to the shader on each draw; setColor stores the caller's array itself, so later
	 * changes to that array show up in the next draw.
	 */
	private float[] color;
	/**
	 * Column-major 4x4 matrix rebuilt on every draw; getModelMatrix returns this same array.
	 */
	private final float[] modelMatrix;

	// Kinematics ...
	private float x, y, z;
	/**
	 * Angles in degrees, as Matrix.rotateM takes them.
	 */
	private float rx, ry, rz;
	private float sx, sy, sz;


	public Mesh(){

		useLight = true;
		color = new float [] {1.0f, 1.0f, 1.0f};
		modelMatrix = new float[16];

		x = y = z = 0;
		rx = ry = rz = 0;
		sx = sy = sz = 1;
	}

	public Mesh(float[] vertices, short[] indices, int type, boolean useNormals, boolean useTexCoords, int stride){

		this();

		init(vertices, indices, type, useNormals, useTexCoords, stride);
	}

	/**
	 * Uploads the data with GL_STATIC_DRAW, then unbinds the target so later buffer calls do not
	 * write into this buffer; needs a current GL context on the calling thread.
	 */
	protected static void createBuffer(int type, Buffer buffer, int size, int bufferId){

		GLES20.glBindBuffer(type, bufferId);

		GLES20.glBufferData(type, size, buffer, GLES20.GL_STATIC_DRAW);

		GLES20.glBindBuffer(type, 0);
	}

	protected static void createIndexBuffer(int type, short[] data, int bufferId){

		int size = data.length * BYTES_PER_SHORT;

		// GL reads vertex data from a direct buffer in native byte order.
		ShortBuffer	buffer = ByteBuffer.allocateDirect(size)
				.order(ByteOrder.nativeOrder()).asShortBuffer();

		buffer.put(data);

		// put leaves the position at the end; rewinding makes the upload start at the first
		// element.
		buffer.position(0);

		createBuffer(type, buffer, size, bufferId);
	}

	protected static void createVertexBuffer(int type, float[] data, int bufferId){

		int size = data.length * BYTES_PER_FLOAT;

		FloatBuffer	buffer = ByteBuffer.allocateDirect(BYTES_PER_FLOAT * data.length)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();

		buffer.put(data);

		buffer.position(0);

		createBuffer(type, buffer, size, bufferId);
	}

	/// Calculate normals
	public static float[] calculateNormals(float[] vertices, short[] indices){

		// Expects tightly packed xyz positions and a triangle-list index array whose length is a
		// multiple of 3. Each vertex ends up with the unit normal of the last face that uses it,
		// so normals of shared vertices are not averaged; unused vertices keep (0, 0, 0), and a
		// zero-area face divides by a zero length and gives NaN.
		float[] normals = new float[vertices.length];

		final int floatsPerFace = 3;
		final int floatsPerNormal	= 3;

		for (int i=0; i<indices.length; i+=floatsPerFace)
		{
			// Get indices for a face
			int idx1 = indices[i] * floatsPerNormal;
			int idx2 = indices[i+1] * floatsPerNormal;
			int idx3 = indices[i+2] * floatsPerNormal;

			// Get the edges of a face
			float[] vp1 = new float[] {	vertices[idx2]-vertices[idx1],
					vertices[idx2+1]-vertices[idx1+1],
					vertices[idx2+2]-vertices[idx1+2] };

			// The winding order decides the normal's sign: edge vp1 = (1,0,0) followed by vp2 =
			// (0,1,0) gives (0,0,1).
			float[] vp2 = new float[] {	vertices[idx3]-vertices[idx2],
					vertices[idx3+1]-vertices[idx2+1],
					vertices[idx3+2]-vertices[idx2+2] };

			// Calculate cross product of edges ...
			normals[idx1] = vp1[1]*vp2[2] - vp1[2]*vp2[1];
			normals[idx1+1] = vp1[2]*vp2[0] - vp1[0]*vp2[2];
			normals[idx1+2] = vp1[0]*vp2[1] - vp1[1]*vp2[0];

			// ... and normalize
			float l = (float) Math.sqrt(normals[idx1]*normals[idx1] + normals[idx1+1]*normals[idx1+1] + normals[idx1+2]*normals[idx1+2]);
			normals[idx1] /= l;
			normals[idx1+1] /= l;
			normals[idx1+2] /= l;

			// Every vertex of the face gets the face normal
			normals[idx2] = normals[idx1];
			normals[idx2+1] = normals[idx1+1];
			normals[idx2+2] = normals[idx1+2];

			normals[idx3] = normals[idx1];
			normals[idx3+1] = normals[idx1+1];
			normals[idx3+2] = normals[idx1+2];

			// One verbose log line per triangle.
			Log.v(LTAG, "Normal for face with indices ("+
					indices[i]+","+
					indices[i+1]+","+
					indices[i+2]+
					") is " +
					"("+
						normals[idx1]+","+
						normals[idx1+1]+","+
						normals[idx1+2]+
					")"
			);
		}

		return normals;
	}

	/**
	 * Frees both GL buffers and zeroes the ids so draw becomes a no-op until init runs again.
	 */
	void deleteBuffers(){

		GLES20.glDeleteBuffers(2, new int[]{vertexBufferId, indexBufferId}, 0);

		vertexBufferId = 0;
		indexBufferId = 0;
	}

	/**
	 * Expects a 16-float parentMatrix, a lightVector read as x, y, z, and a current GL context.
	 */
	public void draw(float[] parentMatrix, Shader shader, Camera camera, float[] lightVector)
	{
		if (vertexBufferId == 0)
			return;

		// Apply kinematic transform first: the light vector and the camera both read this frame's
		// model matrix.
		prapareModelMatrix(parentMatrix);

		updateLightVector(camera, lightVector);
		shader.setLight(transformedLightVector);

		shader.setRGB(getColor());

		camera.use(shader, getModelMatrix());

		shader.enableLight(useLight);

		int startOffset = 0;

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);

		// Locations 3, 4 and 5 are fixed here, so the shader has to bind position, normal and
		// texture coordinates to them.
		GLES20.glEnableVertexAttribArray(3);

		if (useNormals)
			GLES20.glEnableVertexAttribArray(4);

		if (useTexCoords)
			GLES20.glEnableVertexAttribArray(5);

		GLES20.glVertexAttribPointer(3, 3, GLES20.GL_FLOAT, false, stride, startOffset);

		// Offsets follow the interleaved order position, normal, texture coordinates: texture
		// coordinates start at byte 24 with normals and at byte 12 without.
		startOffset += 3*BYTES_PER_FLOAT;

		if (useNormals)
		{
			GLES20.glVertexAttribPointer(4, 3, GLES20.GL_FLOAT, false, stride, startOffset);
			startOffset += 3*BYTES_PER_FLOAT;
		}

		if (useTexCoords)
			GLES20.glVertexAttribPointer(5, 2, GLES20.GL_FLOAT, false, stride, startOffset);

		// Indices are read as unsigned shorts from the start of this buffer; numIndices is the
		// index count, not the triangle count.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

		GLES20.glDrawElements(type, numIndices, GLES20.GL_UNSIGNED_SHORT, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		// All three locations are disabled whichever were enabled, leaving no attribute array on
		// for the next mesh.
		GLES20.glDisableVertexAttribArray(3);
		GLES20.glDisableVertexAttribArray(4);
		GLES20.glDisableVertexAttribArray(5);
	}

	public float[] getColor(){


		return color;
	}

	public float[] getModelMatrix(){

		return modelMatrix;
	}

	public float getRotationX(){

		return rx;
	}

	public float getRotationY(){

		return ry;
	}

	public float getRotationZ(){

		return rz;
	}

	public float getScaleX(){

		return sx;
	}

	public float getScaleY(){

		return sy;
	}

	public float getScaleZ(){

		return sz;
	}

	public float getX(){

		return x;
	}

	public float getY(){

		return y;
	}

	public float getZ(){

		return z;
	}

	protected void init(float[] vertices, short[] indices, int type, boolean useNormals, boolean useTexCoords, int stride){

		// Identity here is overwritten on every draw by prapareModelMatrix.
		Matrix.setIdentityM(modelMatrix, 0);

		this.type = type;
		this.useNormals = useNormals;
		this.useTexCoords = useTexCoords;

		numComponents = 3;

		if (useNormals)
			numComponents += 3;

		if (useTexCoords)
			numComponents += 2;

		// A stride of 0 or less selects tight packing, e.g. positions plus normals give 6 floats,
		// 24 bytes.
		this.stride = (stride <= 0) ? numComponents * BYTES_PER_FLOAT : stride;

		int[] bufferIds = new int[]{0, 0};

		GLES20.glGenBuffers(2, bufferIds, 0);

		vertexBufferId = bufferIds[0];
		indexBufferId = bufferIds[1];

		createVertexBuffer(GLES20.GL_ARRAY_BUFFER, vertices, vertexBufferId);
		createIndexBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices, indexBufferId);

		numIndices = indices.length;
	}

	public boolean isUseLight(){

		return useLight;
	}

	/**
	 * Interleaves packed xyz positions with matching xyz normals into 6-float records, vertex k
	 * landing at offsets 6k to 6k+5; normals needs at least as many floats as vertices.
	 */
	protected static float[] mergeVerticesAndNormals(float[] vertices, float[] normals){

		float[] merge = new float[vertices.length*2];

		for (int i=0; i<vertices.length/3; i++){

			merge[i*6] = vertices[i*3];
			merge[i*6+1] = vertices[i*3+1];
			merge[i*6+2] = vertices[i*3+2];

			merge[i*6+3] = normals[i*3];
			merge[i*6+4] = normals[i*3+1];
			merge[i*6+5] = normals[i*3+2];
		}

		return merge;
	}

	/**
	 * Copies the parent matrix and post-multiplies translation, rotations about x, y, z and scale,
	 * so a vertex is scaled first, then rotated about z, y and x, then translated, then put
	 * through the parent.
	 */
	protected void prapareModelMatrix(float[] pm){

		System.arraycopy(pm, 0, modelMatrix, 0, pm.length);

		Matrix.translateM(modelMatrix, 0, x, y, z);
		Matrix.rotateM(modelMatrix, 0, rx, 1.0f, 0, 0);
		Matrix.rotateM(modelMatrix, 0, ry, 0, 1.0f, 0);
		Matrix.rotateM(modelMatrix, 0, rz, 0, 0, 1.0f);
		Matrix.scaleM(modelMatrix, 0, sx, sy, sz);
	}

	public void setColor(float[] c){

		color = c;
	}

	public void setPosition(float x, float y, float z){

		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setPositionX(float x){

		this.x = x;
	}

	public void setPositionY(float y){

		this.y = y;
	}

	public void setPositionZ(float z){

		this.z = z;
	}

	public void setRotation(float rx, float ry, float rz){

		this.rx = rx;
		this.ry = ry;
		this.rz = rz;
	}

	public void setRotationX(float rx){

		this.rx = rx;
	}

	public void setRotationY(float ry){

		this.ry = ry;
	}

	public void setRotationZ(float rz){

		this.rz = rz;
	}

	public void setScale(float sx, float sy, float sz){

		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
	}

	public void setScaleX(float sx){

		this.sx = sx;
	}

	public void setScaleY(float sy){

		this.sy = sy;
	}

	public void setScaleZ(float sz){

		this.sz = sz;
	}

	public void setUseLight(boolean enable){

		useLight = enable;
	}

	public void setX(float x){

		this.x = x;
	}

	public void setY(float y){

		this.y = y;
	}

	public void setZ(float z){

		this.z = z;
	}

	/**
	 * Reused on each draw and passed to shader.setLight.
	 */
	private final float[] transformedLightVector = new float[3];

	/**
	 * Multiplies light by the transpose of the model matrix's upper-left 3x3 (entries 0, 1, 2 form
	 * its first column in column-major order); for a rotation-only matrix this is the inverse,
	 * carrying the light into the mesh's own space, and translation plays no part.
	 */
	protected void updateLightVector(Camera camera, float[] light){

		float[] mm = getModelMatrix();

		transformedLightVector[0] = mm[0]*light[0] + mm[1]*light[1] + mm[2]*light[2];
		transformedLightVector[1] = mm[4]*light[0] + mm[5]*light[1] + mm[6]*light[2];
		transformedLightVector[2] = mm[8]*light[0] + mm[9]*light[1] + mm[10]*light[2];
	}
}
