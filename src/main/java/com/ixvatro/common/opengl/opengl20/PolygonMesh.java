/*
 * Builds a flat polygon in the y = 0 plane as a triangle fan from the first route point, each
 * vertex carrying the fixed upward normal (0, 1, 0), drawn as separate triangles.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

public class PolygonMesh extends Mesh
{
	public PolygonMesh(Route route, boolean strip){

		super();

		// n points give n-2 triangles: 5 points mean 3 triangles, 9 indices and 54 floats. Fewer
		// than 3 points leave the mesh empty or throw.
		final float[] vertices = new float[(route.getNumRoutePoints()-2)*3*3*2];
		final int size = (route.getNumRoutePoints() - 2)*3;
		final short[] indices = new short[size];

		int count = 0;

		RoutePoint rp1 = route.getPoint(0);
		RoutePoint rp2, rp3;

		for (int i=1; i<route.getNumRoutePoints()-1; i++){

			rp2 = route.getPoint(i);
			rp3 = route.getPoint(i+1);

			vertices[count++] = (float)rp1.getX();
			vertices[count++] = 0;
			vertices[count++] = (float)rp1.getY();

			vertices[count++] = 0;
			vertices[count++] = 1;
			vertices[count++] = 0;


			vertices[count++] = (float)rp2.getX();
			vertices[count++] = 0;
			vertices[count++] = (float)rp2.getY();

			vertices[count++] = 0;
			vertices[count++] = 1;
			vertices[count++] = 0;


			vertices[count++] = (float)rp3.getX();
			vertices[count++] = 0;
			vertices[count++] = (float)rp3.getY();

			vertices[count++] = 0;
			vertices[count++] = 1;
			vertices[count++] = 0;
		}

		// With the normal fixed, index order only sets the winding seen by face culling; strip
		// false keeps order, true swaps.
		if (!strip)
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

		init(vertices, indices, GLES20.GL_TRIANGLES, true, false, -1);
	}
}
