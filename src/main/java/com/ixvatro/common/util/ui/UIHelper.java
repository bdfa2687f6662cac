package com.ixvatro.common.util.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * Small views that lists build in code.
 */
public class UIHelper {

	/**
	 * A thin full-width line between list rows: one density-independent pixel high, and at least
	 * one pixel so it stays visible on low-density screens.
	 */
	public static View generateSeparatorView(Context context) {
		View separator = new View(context);
		int height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
		separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		separator.setBackgroundColor(Color.LTGRAY);
		return separator;
	}
}
