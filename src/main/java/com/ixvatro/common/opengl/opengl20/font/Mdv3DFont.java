/*
 * Builds 3D text as a group of stroke meshes, one per character, spaced one unit apart along x
 * under an inner group. Glyph shapes come from a static table shared by all instances, which
 * loadFont fills from a text resource of key=value lines. loadFont must therefore run before any
 * text is built. Each value is a list of points that becomes a route, which is turned into a mesh
 * of fixed thickness.
 */
package com.ixvatro.common.opengl.opengl20.font;

import android.app.Activity;

import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Mesh;
import com.ixvatro.common.opengl.opengl20.RouteMesh;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Route;

import java.util.HashMap;

public class Mdv3DFont extends Group {
	private static HashMap<String, String> fontDescription = new HashMap<String, String>();
	private final float thickness = 0.1f;
	private final Group root = new Group();
	public Mdv3DFont(String text) {
		addChild(root);
		for (int i = 0; i < text.length(); i++) {
			Mesh mesh = createMesh(text.substring(i, i + 1));
			// Character i sits at x = i, giving a fixed one-unit advance; for "AB", B lands at x =
			// 1.
			mesh.setPosition(i, 0, 0);
			root.addChild(mesh);
		}
	}

	public static void loadFont(Activity activity, int fontRessource) {
		// Clearing first makes a later load replace the table rather than merge with it.
		fontDescription.clear();
		String data = TextHelper.loadResToString(fontRessource, activity);
		String[] lines =  data.split("\n");
		for (String line: lines) {
			// Only the parts before the first and second '=' are kept, and a line without '=' has
			// no content[1] and throws.
			String[] content = line.split("=");
			fontDescription.put(content[0], content[1]);
		}
	}
	
	protected Mesh createMesh(String character) {
		Route route = new Route();
		String desc = fontDescription.get(character);
		// Points are space-separated x,y pairs, e.g. "0,0 0.5,1". A character with no entry, such
		// as a space, draws nothing but keeps its place.
		if (desc == null)
			return new Mesh();
		String[] points = desc.split(" ");
		for (int i = 0; i < points.length; i++) {
			String point = points[i];
			String[] coord = point.split(",");
			float x = Float.parseFloat(coord[0]);
			float y = Float.parseFloat(coord[1]);
			route.addPoint(x, y);
		}
		// The route joins the points in file order, and the mesh gives it a depth of 0.1 units.
		return new RouteMesh(route, thickness);
	}
}
