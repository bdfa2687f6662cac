package com.ixvatro.common.opengl.opengl20.camera;

import android.opengl.Matrix;

/**
 * A camera that can be placed anywhere and look at any point, with y as up.
 */
public class FreeLookCamera extends Camera {

	/**
	 * Called once per frame before drawing. This camera only moves when setView is called, so
	 * there is nothing to update here; moving cameras override it and call super.tick() first.
	 */
	public void tick() {
	}

	/**
	 * Places the eye at (eyeX, eyeY, eyeZ) looking at (centerX, centerY, centerZ). The view takes
	 * effect at once, so a tick that moves the camera draws the new view in the same frame.
	 */
	public void setView(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ) {
		Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, 0, 1, 0);
	}
}
