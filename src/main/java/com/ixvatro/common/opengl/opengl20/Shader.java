package com.ixvatro.common.opengl.opengl20;

import android.content.Context;
import android.opengl.GLES20;

import com.ixvatro.common.R;
import com.ixvatro.common.util.TextHelper;

/**
 * The GLES 2.0 program that meshes are drawn with: one colour per mesh, lit by a single
 * directional light given in model space. Its sources are the raw resources mesh_vertex_shader
 * and mesh_fragment_shader.
 * <p>
 * A GL context must be current when it is created and used. Every setter makes the program
 * current first, because Mesh.draw sets uniforms without selecting a program.
 */
public class Shader {

	// Mesh.draw feeds these attribute locations; they must be bound before linking.
	private static final int POSITION_LOCATION = 3;
	private static final int NORMAL_LOCATION = 4;

	private final int program;

	private final int mvpMatrixHandle;
	private final int colorHandle;
	private final int lightHandle;
	private final int useLightHandle;

	public Shader(Context context) {
		int vertexShader = compile(GLES20.GL_VERTEX_SHADER, TextHelper.loadResToString(R.raw.mesh_vertex_shader, context));
		int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, TextHelper.loadResToString(R.raw.mesh_fragment_shader, context));

		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glBindAttribLocation(program, POSITION_LOCATION, "a_Position");
		GLES20.glBindAttribLocation(program, NORMAL_LOCATION, "a_Normal");
		GLES20.glLinkProgram(program);

		mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		colorHandle = GLES20.glGetUniformLocation(program, "u_Color");
		lightHandle = GLES20.glGetUniformLocation(program, "u_Light");
		useLightHandle = GLES20.glGetUniformLocation(program, "u_UseLight");
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Lights the following draws or, when disabled, gives them their plain colour (meshes
	 * without normals, such as RouteMesh, or the inside of a skybox).
	 */
	public void enableLight(boolean enable) {
		GLES20.glUseProgram(program);
		GLES20.glUniform1i(useLightHandle, enable ? 1 : 0);
	}

	/**
	 * @param light the direction towards the light in the mesh's model space (x, y, z)
	 */
	public void setLight(float[] light) {
		GLES20.glUseProgram(program);
		GLES20.glUniform3fv(lightHandle, 1, light, 0);
	}

	/**
	 * @param mvpMatrix projection x view x model, 16 floats column-major
	 */
	public void setMVPMatrix(float[] mvpMatrix) {
		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
	}

	/**
	 * @param rgb red, green and blue from 0 to 1
	 */
	public void setRGB(float[] rgb) {
		GLES20.glUseProgram(program);
		GLES20.glUniform3fv(colorHandle, 1, rgb, 0);
	}
}
