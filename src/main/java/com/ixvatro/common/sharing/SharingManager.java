package com.ixvatro.common.sharing;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Base of the app's sharing managers, which list the providers that can share a kind of content
 * on this device.
 */
public class SharingManager {

	protected Context context;

	public SharingManager(Context context) {
		this.context = context;
	}

	/**
	 * Whether an app with the package is installed. From API 30 on another app is only visible
	 * when the manifest names its package in <queries>; otherwise this says false.
	 */
	public boolean appInstalledOrNot(String packageName, Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
