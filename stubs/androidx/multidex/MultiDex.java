package androidx.multidex;

import android.content.Context;

/**
 * Stand-in for androidx.multidex's MultiDex (not served here). The platform loads every dex file
 * itself since API 21, so there is nothing to install.
 */
public class MultiDex {

	public static void install(Context context) {
	}
}
