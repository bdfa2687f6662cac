package com.ixvatro.common.opengl.opengl20.camera;

import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.Shader;

/**
 * Holds the view and projection of a scene and hands each mesh's full transform to the shader.
 * Both matrices start as identity; the renderer fills the projection when the surface size is
 * known (e.g. with Matrix.perspectiveM) and subclasses set the view.
 */
public class Camera {

	public final float[] viewMatrix = new float[16];
	public final float[] projectionMatrix = new float[16];

	// Reused on every use() call, so drawing allocates nothing.
	private final float[] viewProjection = new float[16];
	private final float[] mvp = new float[16];

	public Camera() {
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.setIdentityM(projectionMatrix, 0);
	}

	/**
	 * Uploads projection x view x modelMatrix to the shader for the next draw.
	 */
	public void use(Shader shader, float[] modelMatrix) {
		Matrix.multiplyMM(viewProjection, 0, projectionMatrix, 0, viewMatrix, 0);
		Matrix.multiplyMM(mvp, 0, viewProjection, 0, modelMatrix, 0);
		shader.setMVPMatrix(mvp);
	}
}
