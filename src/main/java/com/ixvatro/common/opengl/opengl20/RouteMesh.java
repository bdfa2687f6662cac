/*
 * Builds a flat ribbon along a route in the y = 0 plane, drawn as one triangle strip with
 * positions only. Each route point adds one vertex on each side at distance border, mitered at
 * inner corners, and each end adds one more pair half a border past the end at half that width, so
 * n points give 2n + 4 vertices. getParallelLine supplies the side offsets and
 * MathHelper.getLineIntersection joins them at corners.
 */
package com.ixvatro.common.opengl.opengl20;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.MathHelper;

public class RouteMesh extends Mesh
{
	public RouteMesh(Route route, float border){

		super();

		// 3 points give 10 vertices and 30 floats.
		int size = (route.getNumRoutePoints()*2)+4;
		float[] vertices = new float[size*3];

		int count = 0;

		PointF rp1 = new PointF();
	    PointF rp2 = new PointF();
	    PointF rp3 = new PointF();

		PointF p1 = new PointF(), p2 = new PointF();
		PointF p3 = new PointF(), p4 = new PointF();

		for (int i = 0; i < route.getNumRoutePoints(); i++)
		{
			RoutePoint ptn = route.getPoint(i);
			RoutePoint ptn1 = (i > 0) ? route.getPoint(i-1) : null;
			RoutePoint ptn2 = (i < route.getNumRoutePoints() - 1) ?	route.getPoint(i+1) : null;

			if (i == 0 && ptn2 != null)
			{
				// endstueck
				double dx = ptn2.x - ptn.x;
				double dy = ptn2.y - ptn.y;

				double le = Math.sqrt(dx * dx + dy * dy);

				// Start cap: a segment from half a border behind the first point up to it, offset
				// by plus and minus border/2, keeping its rear end p1.
				rp1.x = (float)(ptn.x - (dx / le) * border/2.0);
				rp1.y = (float)(ptn.y - (dy / le) * border/2.0);
				rp2.x = (float)ptn.x;
				rp2.y = (float)ptn.y;

				getParallelLine(rp1, rp2, border / 2, p1, p2);

				vertices[count++] = p1.x;
				vertices[count++] = 0;
				vertices[count++] = p1.y;

				getParallelLine(rp1, rp2, -border / 2, p1, p2);

				vertices[count++] = p1.x;
				vertices[count++] = 0;
				vertices[count++] = p1.y;
			}

			if (ptn1 != null && ptn2 != null)
			{
				// Corner: both adjacent segments are offset by plus and minus border, and each
				// side uses the point where its two offset lines meet.
				rp1.x = (float)ptn1.x;
				rp1.y = (float)ptn1.y;
				rp2.x = (float)ptn.x;
				rp2.y = (float)ptn.y;
				rp3.x = (float)ptn2.x;
				rp3.y = (float)ptn2.y;
				getParallelLine(rp1, rp2, border, p1, p2);
				getParallelLine(rp2, rp3, border, p3, p4);
				PointF pf1 = MathHelper.getLineIntersection(p1, p2, p3, p4);
				// No intersection, or one more than 20 units from p2 (the corner end of the first
				// offset segment), falls back to p2, which bounds how far a sharp turn's corner
				// can reach.
				if (pf1 == null)
					pf1 = new PointF(p2.x, p2.y);
				if (PointF.length(pf1.x - p2.x, pf1.y - p2.y) > 20)
					pf1 = new PointF(p2.x, p2.y);

				getParallelLine(rp1, rp2, -border, p1, p2);
				getParallelLine(rp2, rp3, -border, p3, p4);
				PointF pf2 = MathHelper.getLineIntersection(p1, p2, p3, p4);
				if (pf2 == null)
					pf2 = new PointF(p2.x, p2.y);
				if (PointF.length(pf2.x - p2.x, pf2.y - p2.y) > 20)
					pf2 = new PointF(p2.x, p2.y);

				vertices[count++] = pf1.x;
				vertices[count++] = 0;
				vertices[count++] = pf1.y;

				vertices[count++] = pf2.x;
				vertices[count++] = 0;
				vertices[count++] = pf2.y;
			}
			// Endstueck
			else if (ptn2 == null)
			{
				// Offset end of the last segment. A one-point route also arrives here with ptn1
				// null and throws, so a route needs at least two points.
				rp1.x = (float)ptn1.x;
				rp1.y = (float)ptn1.y;
				rp2.x = (float)ptn.x;
				rp2.y = (float)ptn.y;

				getParallelLine(rp1, rp2, border, p1, p2);

				vertices[count++] = p2.x;
				vertices[count++] = 0;
				vertices[count++] = p2.y;

				getParallelLine(rp1, rp2, -border, p1, p2);

				vertices[count++] = p2.x;
				vertices[count++] = 0;
				vertices[count++] = p2.y;
			}
			else if (ptn1 == null)
			{
				// Offset start of the first segment, added right after the start cap's pair.
				rp1.x = (float)ptn.x;
				rp1.y = (float)ptn.y;
				rp2.x = (float)ptn2.x;
				rp2.y = (float)ptn2.y;

				getParallelLine(rp1, rp2, border, p1, p2);

				vertices[count++] = p1.x;
				vertices[count++] = 0;
				vertices[count++] = p1.y;

				getParallelLine(rp1, rp2, -border, p1, p2);

				vertices[count++] = p1.x;
				vertices[count++] = 0;
				vertices[count++] = p1.y;
			}

			if (i == route.getNumRoutePoints() - 1 && ptn1 != null)
			{
				// End cap mirrors the start cap: it reaches half a border past the last point and
				// keeps the forward end p2.
				double dx = ptn.x - ptn1.x;
				double dy = ptn.y - ptn1.y;

				double le = Math.sqrt(dx * dx + dy * dy);

				rp1.x = (float)ptn.x;
				rp1.y = (float)ptn.y;
				rp2.x = (float)(ptn.x + (dx / le) * border / 2.0);
				rp2.y = (float)(ptn.y + (dy / le) * border / 2.0);

				getParallelLine(rp1, rp2, border / 2, p1, p2);

				vertices[count++] = p2.x;
				vertices[count++] = 0;
				vertices[count++] = p2.y;

				getParallelLine(rp1, rp2, -border / 2, p1, p2);

				vertices[count++] = p2.x;
				vertices[count++] = 0;
				vertices[count++] = p2.y;
			}
		}

		// Sequential indices let the strip alternate between the two sides, one pair per station.
		short[] indices = new short[size];

		for (short i=0; i<indices.length; i++)
			indices[i] = i;

		init(vertices, indices, GLES20.GL_TRIANGLE_STRIP, false, false, -1);
	}

	// Offsets the line p1-p2 sideways by d, writing the result to pp1-pp2
	protected void getParallelLine(PointF p1, PointF p2, float d, PointF pp1, PointF pp2){

		// Moves both ends by d times the unit direction turned clockwise, (dy, -dx)/l: direction
		// (1, 0) with d = 1 shifts by (0, -1). A zero-length line divides by zero and gives NaN.
		float dx = p2.x - p1.x;
		float dy = p2.y - p1.y;

		float l = (float) Math.sqrt(dx*dx + dy*dy);

		float nX = (dx/l)*d;
		float nY = (dy/l)*d;

		pp1.x = p1.x + nY;
		pp1.y = p1.y - nX;

		pp2.x = p2.x + nY;
		pp2.y = p2.y - nX;
	}
}
