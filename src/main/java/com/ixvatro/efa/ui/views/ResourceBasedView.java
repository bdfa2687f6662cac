package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base of the row and summary views that show one object (a trip, a tour, a saved track) through
 * a layout. Each subclass calls init with its layout right after the constructor, looks up its
 * children there, and fills them in refreshView whenever its object is set.
 * <p>
 * Trip rows are built on worker threads and posted to the list afterwards, so nothing here may
 * need a looper.
 */
public abstract class ResourceBasedView extends FrameLayout {

	public ResourceBasedView(Context context) {
		super(context);
	}

	public ResourceBasedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResourceBasedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Inflates the layout into this view. Subclasses call super first, because their children
	 * exist only afterwards.
	 */
	protected void init(int layoutResId) {
		LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
	}

	/**
	 * A child of the inflated layout, or null when the layout leaves it out; most children are
	 * optional.
	 */
	protected View findView(int id) {
		return findViewById(id);
	}

	/**
	 * Fills the children from the shown object. Not called from the constructors: the object is
	 * not set yet then.
	 */
	protected abstract void refreshView();
}
