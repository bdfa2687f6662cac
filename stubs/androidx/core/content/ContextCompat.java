package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stand-in for androidx.core's ContextCompat (not served here): the receiver registration that the
 * platform offers since API 33.
 */
public class ContextCompat {

	public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

	public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
		return context.registerReceiver(receiver, filter, flags);
	}
}
