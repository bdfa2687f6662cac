package com.ixvatro.common.util;

import android.content.Context;

/**
 * Holds the context of the screen that started last, for shared code that has no context of its
 * own to read resources with. Screens set it as they start.
 */
public class ContextProvider {

	private static final ContextProvider instance = new ContextProvider();

	private Context context;

	public static ContextProvider getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
