package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A chip of a line list: the icon of a line or kind of transport followed by its name. It is
 * built in code, as rows of such chips are filled at run time.
 */
public class ImageWithNameView extends LinearLayout {

	private final ImageView image;
	private final TextView name;

	public ImageWithNameView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		image = new ImageView(context);
		addView(image);
		name = new TextView(context);
		addView(name);
	}

	public void setTextSizeSP(int size) {
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	public void setTextColor(int color) {
		name.setTextColor(color);
	}

	/**
	 * A null icon (no drawable for the line or its kind) leaves just the name.
	 */
	public void setLine(Bitmap icon, String lineName) {
		image.setImageBitmap(icon);
		image.setVisibility(icon != null ? VISIBLE : GONE);
		name.setText(lineName);
	}
}
