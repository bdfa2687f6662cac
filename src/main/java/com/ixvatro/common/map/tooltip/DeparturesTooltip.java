package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The bubble the map shows over a tapped stop: the stop icon at the tapped screen point. The map
 * adds it over its own view.
 */
public class DeparturesTooltip extends LinearLayout {

	private final ImageView stopIconView;

	public DeparturesTooltip(Context ctx, int x, int y) {
		super(ctx);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.WHITE);
		int pad = Math.round(4 * ctx.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		// The bubble's corner sits on the tapped point; the map lays it out in its own coordinates.
		setX(x);
		setY(y);
		stopIconView = new ImageView(ctx);
		addView(stopIconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A null icon leaves the icon place empty.
	 */
	public void setStopIcon(Bitmap stopIcon) {
		stopIconView.setImageBitmap(stopIcon);
	}
}
