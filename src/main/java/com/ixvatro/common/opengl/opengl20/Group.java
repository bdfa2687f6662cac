package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.util.ArrayList;

/**
 * A mesh without vertices of its own that carries other meshes: its position, rotation and scale
 * move all children together.
 */
public class Group extends Mesh {

	private final ArrayList<Mesh> children = new ArrayList<Mesh>();

	public void addChild(Mesh child) {
		children.add(child);
	}

	/**
	 * Replaces Mesh.draw entirely, because that returns at once for a mesh without a vertex
	 * buffer. Each child is drawn with this group's matrix as its parent.
	 */
	@Override
	public void draw(float[] parentMatrix, Shader shader, Camera camera, float[] lightVector) {
		prapareModelMatrix(parentMatrix);

		for (Mesh child : children) {
			child.draw(getModelMatrix(), shader, camera, lightVector);
		}
	}
}
