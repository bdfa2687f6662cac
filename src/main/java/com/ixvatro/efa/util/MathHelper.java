package com.ixvatro.efa.util;

import android.graphics.PointF;

/**
 * Plane geometry for the 3D meshes.
 */
public class MathHelper {

	/**
	 * Intersection of the infinite line through a1 and a2 with the one through b1 and b2; null
	 * when the lines are parallel (or a pair of points coincides).
	 */
	public static PointF getLineIntersection(PointF a1, PointF a2, PointF b1, PointF b2) {
		double dax = a2.x - a1.x;
		double day = a2.y - a1.y;
		double dbx = b2.x - b1.x;
		double dby = b2.y - b1.y;
		double denominator = dax * dby - day * dbx;
		if (denominator == 0) {
			return null;
		}
		double t = ((b1.x - a1.x) * dby - (b1.y - a1.y) * dbx) / denominator;
		return new PointF((float) (a1.x + t * dax), (float) (a1.y + t * day));
	}
}
