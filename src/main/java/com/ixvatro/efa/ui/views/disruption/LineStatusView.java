package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;

/**
 * One row of the line status list: the line's icon and name, and a check box that marks it as a
 * favourite. Built in code, so that the list needs no layout of the app.
 */
public class LineStatusView extends LinearLayout {

	/**
	 * Told when the user taps the favourite box of a row; it decides on the change and rebinds the
	 * row with the new status.
	 */
	public interface ToggleLineStatusListener {
		void onToggleFavorite(LineStatus lineStatus);
	}

	private final ImageView icon;
	private final TextView name;
	private final CheckBox favorite;
	private LineStatus lineStatus;
	private ToggleLineStatusListener toggleListener;

	public LineStatusView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		icon = new ImageView(context);
		name = new TextView(context);
		favorite = new CheckBox(context);
		addView(icon);
		addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(favorite);
		favorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (toggleListener != null && lineStatus != null) {
					toggleListener.onToggleFavorite(lineStatus);
				}
				// The box keeps showing the bound status until the row is rebound.
				favorite.setChecked(lineStatus != null && lineStatus.isFavorite());
			}
		});
	}

	public void setLineStatus(LineStatus lineStatus) {
		this.lineStatus = lineStatus;
		Line line = lineStatus.getLine();
		icon.setImageBitmap(ImageHelper.getLineIcon(getContext(), line.getName(), line.getNet(), line.getMotType(), line.getSubMot()));
		name.setText(line.getName());
		favorite.setChecked(lineStatus.isFavorite());
	}

	public void setToggleFavoriteListener(ToggleLineStatusListener toggleListener) {
		this.toggleListener = toggleListener;
	}
}
