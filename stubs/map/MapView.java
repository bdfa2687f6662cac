package map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for the map renderer, which is not part of this project: a plain view that draws what
 * the activity gives it (lines and markers in map coordinates, fitted into the view) on a blank
 * background, and hands a tap on it back as a map coordinate.
 */
public class MapView extends View {

	/** Receives a tap on the map as a coordinate in the map's system. */
	public interface OnMapTapListener {
		void onMapTapped(double x, double y);
	}

	private final ArrayList<double[][]> lines = new ArrayList<double[][]>();
	private final ArrayList<Integer> lineColors = new ArrayList<Integer>();
	private final ArrayList<double[]> markers = new ArrayList<double[]>();
	/** The places shown per kind, as {xs, ys}. */
	private final LinkedHashMap<String, double[][]> pois = new LinkedHashMap<String, double[][]>();
	private String mapType = "map";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnMapTapListener listener;
	private double centerX, centerY, span = 20000;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(232, 238, 226));
	}

	public void setOnMapTapListener(OnMapTapListener listener) {
		this.listener = listener;
	}

	/** Centres the view on a coordinate, showing span map units across. */
	public void setCenter(double x, double y, double span) {
		centerX = x;
		centerY = y;
		this.span = span;
		invalidate();
	}

	/** Adds a line through the given points and fits the view around all lines. */
	public void addLine(double[] xs, double[] ys, int color) {
		lines.add(new double[][] { xs, ys });
		lineColors.add(color);
		fit();
	}

	public void addMarker(double x, double y, int color) {
		markers.add(new double[] { x, y, color });
		invalidate();
	}

	public void clear() {
		lines.clear();
		lineColors.clear();
		markers.clear();
		invalidate();
	}

	public int getLineCount() {
		return lines.size();
	}

	public int getMarkerCount() {
		return markers.size();
	}

	/**
	 * Shows the tiles of a map type ("map", "sat" or "hyb"); here each has a background colour of
	 * its own.
	 */
	public void setMapType(String mapType) {
		this.mapType = mapType;
		setBackgroundColor("sat".equals(mapType) ? Color.rgb(86, 104, 74) : "hyb".equals(mapType) ? Color.rgb(150, 162, 132) : Color.rgb(232, 238, 226));
	}

	public String getMapType() {
		return mapType;
	}

	/**
	 * Shows the places of one kind as small squares, in place of those shown for it before; null
	 * hides the kind. Unlike lines and markers they stay when the map is cleared.
	 */
	public void setPois(String kind, double[] xs, double[] ys) {
		if (xs == null)
			pois.remove(kind);
		else
			pois.put(kind, new double[][] { xs, ys });
		invalidate();
	}

	/** How many places of all kinds are shown. */
	public int getPoiCount() {
		int count = 0;
		for (double[][] places : pois.values())
			count += places[0].length;
		return count;
	}

	public double getCenterX() {
		return centerX;
	}

	public double getCenterY() {
		return centerY;
	}

	/** How many map units the view shows across. */
	public double getSpan() {
		return span;
	}

	private void fit() {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (double[][] line : lines) {
			for (int i = 0; i < line[0].length; i++) {
				minX = Math.min(minX, line[0][i]);
				maxX = Math.max(maxX, line[0][i]);
				minY = Math.min(minY, line[1][i]);
				maxY = Math.max(maxY, line[1][i]);
			}
		}
		if (minX <= maxX)
			setCenter((minX + maxX) / 2, (minY + maxY) / 2, Math.max(1000, 1.2 * Math.max(maxX - minX, maxY - minY)));
	}

	private float scale() {
		return (float) (Math.min(getWidth(), getHeight()) / span);
	}

	private float screenX(double x) {
		return (float) (getWidth() / 2f + (x - centerX) * scale());
	}

	// Map y grows southwards, like screen y.
	private float screenY(double y) {
		return (float) (getHeight() / 2f + (y - centerY) * scale());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
		for (int l = 0; l < lines.size(); l++) {
			double[][] line = lines.get(l);
			Path path = new Path();
			for (int i = 0; i < line[0].length; i++) {
				if (i == 0)
					path.moveTo(screenX(line[0][i]), screenY(line[1][i]));
				else
					path.lineTo(screenX(line[0][i]), screenY(line[1][i]));
			}
			paint.setColor(lineColors.get(l));
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(123, 31, 162));
		for (double[][] places : pois.values()) {
			for (int i = 0; i < places[0].length; i++)
				canvas.drawRect(screenX(places[0][i]) - 8, screenY(places[1][i]) - 8, screenX(places[0][i]) + 8, screenY(places[1][i]) + 8, paint);
		}
		for (double[] marker : markers) {
			paint.setColor((int) marker[2]);
			canvas.drawCircle(screenX(marker[0]), screenY(marker[1]), 14, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null && getWidth() > 0) {
			listener.onMapTapped(centerX + (event.getX() - getWidth() / 2f) / scale(), centerY + (event.getY() - getHeight() / 2f) / scale());
		}
		return true;
	}
}
