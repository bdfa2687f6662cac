package androidx.appcompat.widget;

import android.content.Context;
import android.widget.CheckBox;

/**
 * Stand-in for androidx.appcompat's AppCompatCheckBox (not served here): the platform CheckBox.
 */
public class AppCompatCheckBox extends CheckBox {

	public AppCompatCheckBox(Context context) {
		super(context);
	}
}
