/*
 * Orbits the view around a target point on a horizontal circle at a fixed height, always looking
 * at the target. Each tick advances the angle by the real time elapsed since the previous tick, so
 * orbit speed does not depend on how often tick is called.
 */
package com.ixvatro.common.opengl.opengl20.camera;

public class RotatingSpectatorCamera extends FreeLookCamera {
	private final float[] target;
	private final float y;
	private float rotation = 0;
	private float distanceFromTarget = 1;
	private final float degreesPerSecond;
	private long lastUpdate = System.currentTimeMillis();
	public RotatingSpectatorCamera(float[] target, float distanceFromTarget, float y, float degreesPerSecond) {
		super();
		// The caller's array is stored, not copied, so changing its contents later moves the orbit
		// centre on the next tick.
		this.target = target;
		this.distanceFromTarget = distanceFromTarget;
		this.y = y;
		this.degreesPerSecond = degreesPerSecond;
	}

	@Override
	public void tick() {
		super.tick();
		long newLastUpdate = System.currentTimeMillis();
		// Elapsed milliseconds times degrees per second over 1000; for example, 50 ms at 90
		// degrees per second adds 4.5 degrees.
		float degrees = (newLastUpdate - lastUpdate) * degreesPerSecond / 1000f;
		rotation = (rotation + degrees) % 360f;
		float x = target[0] + (float)Math.cos(Math.toRadians(rotation)) * distanceFromTarget;
		float z = target[2] + (float)Math.sin(Math.toRadians(rotation)) * distanceFromTarget;
		setView(x, y, z, target[0], target[1], target[2]);
		lastUpdate = newLastUpdate;
	}
}
