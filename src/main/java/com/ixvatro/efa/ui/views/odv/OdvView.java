package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ui.views.ResourceBasedView;

/**
 * One place in a list of places (suggestions while typing, the last chosen places): its icon and
 * its full name. A header entry (type Odv.TYPE_HEADER) is a section title instead, shown in bold
 * without an icon; the list gives it no click listener.
 */
public class OdvView extends ResourceBasedView {

	private Odv odv;

	private ImageView icon;
	private TextView name;

	public OdvView(Context context, int layoutResId) {
		super(context);
		init(layoutResId);
	}

	@Override
	protected void init(int layoutResId) {
		super.init(layoutResId);
		icon = (ImageView) findView(R.id.odv_icon);
		name = (TextView) findView(R.id.odv_name);
	}

	public Odv getOdv() {
		return odv;
	}

	/**
	 * List rows are reused, so everything shown is set again for the new place.
	 */
	public void setOdv(Odv odv) {
		this.odv = odv;
		refreshView();
	}

	@Override
	protected void refreshView() {
		boolean header = Odv.TYPE_HEADER.equals(odv.getType());
		if (name != null) {
			name.setText(odv.getFullName());
			name.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (icon != null) {
			// Places from the server come without an icon; the history sets one from the type,
			// and the same type icon stands in for the others.
			Bitmap bitmap = header ? null : odv.getIcon();
			if (bitmap == null && !header) {
				bitmap = ImageHelper.getBitmap(getContext(), odv.getType());
			}
			icon.setImageBitmap(bitmap);
			// A place without an icon keeps the icon's room, so that names stay aligned.
			icon.setVisibility(bitmap != null ? View.VISIBLE : header ? View.GONE : View.INVISIBLE);
		}
	}
}
