package com.ixvatro.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the views that draw and measure their content themselves instead of inflating a
 * layout. Subclasses read their colours and sizes from the style they are given.
 */
public abstract class MdvCustomView extends View {

	public MdvCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MdvCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
