/*
 * Builds vertical walls along a route: each pair of consecutive route points becomes a quad from
 * height 0 up to height, with route x and y mapped to world x and z, drawn as separate triangles
 * with per-face normals.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

public class PolygonBorderMesh extends Mesh
{
	public PolygonBorderMesh(Route route, float height, boolean strip){

		super();

		// Six vertices (two triangles) per segment: 3 points give 2 segments, 12 vertices and 36
		// floats. One point gives an empty mesh, zero points a negative array size.
		final float[] vertices = new float[(route.getNumRoutePoints()-1)*6*3];
		final int size = (route.getNumRoutePoints()-1)*6;
		final short[] indices = new short[size];

		int count = 0;

		RoutePoint rp1, rp2;

		for (int i=0; i<route.getNumRoutePoints()-1; i++){
			rp1 = route.getPoint(i);
			rp2 = route.getPoint(i+1);

			vertices[count++] = (float)rp1.getX();
			vertices[count++] = 0;
			vertices[count++] = (float)rp1.getY();

			vertices[count++] = (float)rp1.getX();
			vertices[count++] = height;
			vertices[count++] = (float)rp1.getY();

			vertices[count++] = (float)rp2.getX();
			vertices[count++] = height;
			vertices[count++] = (float)rp2.getY();


			vertices[count++] = (float)rp2.getX();
			vertices[count++] = height;
			vertices[count++] = (float)rp2.getY();

			vertices[count++] = (float)rp2.getX();
			vertices[count++] = 0;
			vertices[count++] = (float)rp2.getY();

			vertices[count++] = (float)rp1.getX();
			vertices[count++] = 0;
			vertices[count++] = (float)rp1.getY();
		}

		if (strip)
			for (int i=0; i<indices.length; i++)
				indices[i] = (short)i;
		else
			// swap the last two indices of each triangle to flip its winding
			for (int i=0; i<indices.length; i+=3)
			{
				indices[i] = (short)i;
				indices[i+1] = (short)(i+2);
				indices[i+2] = (short)(i+1);
			}

		// Each vertex belongs to one triangle only, so it gets exactly its face normal, and
		// swapping indices reverses that normal.
		init(mergeVerticesAndNormals(vertices, calculateNormals(vertices, indices)), indices, GLES20.GL_TRIANGLES, true, false, -1);
	}
}
