package com.ixvatro.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.util.ArrayList;

/**
 * Builds the app's dialogs in one look: a plain window in a given colour with an optional title
 * row (text colour and icon) above the caller's content layout.
 */
public class CustomDialogDesigner {

	/**
	 * Collects the settings and builds the dialog in create. The content ids can be looked up on
	 * the returned dialog right after create.
	 */
	public static class Builder {

		private final Context context;
		private int contentLayout = 0;
		private String title = null;
		private String titleTextColor = null;
		private int titleDrawable = 0;
		private String background = null;
		private final ArrayList<View> listItems = new ArrayList<View>();

		/**
		 * Kept after create, because callers set the title once the content is filled.
		 */
		private Dialog dialog = null;
		private TextView titleView = null;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setContentView(int layout) {
			this.contentLayout = layout;
			return this;
		}

		/**
		 * Also updates a dialog already created.
		 */
		public Builder setTitle(String title) {
			this.title = title;
			if (dialog != null) applyTitle();
			return this;
		}

		public Builder setTitle(int resId) {
			return setTitle(context.getString(resId));
		}

		/**
		 * @param color "#RRGGBB" or "#AARRGGBB"
		 */
		public Builder setTitleTextColor(String color) {
			this.titleTextColor = color;
			return this;
		}

		/**
		 * The icon shown left of the title.
		 */
		public Builder setTitleDrawable(int drawableRes) {
			this.titleDrawable = drawableRes;
			return this;
		}

		/**
		 * @param color "#RRGGBB" or "#AARRGGBB"; with alpha the screen shows through the dialog
		 */
		public Builder setBackground(String color) {
			this.background = color;
			return this;
		}

		/**
		 * Adds a row below the content: the view, then the drawable as a check box that a tap on
		 * the row toggles when checkable. Only rows added before create appear; after create this
		 * does nothing, since such callers already list the items in their own content.
		 */
		public Builder addListItem(View view, int drawableRes, boolean checkable, boolean checked) {
			if (dialog != null) return this;

			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

			final CheckBox box = new CheckBox(context);
			box.setButtonDrawable(drawableRes);
			box.setChecked(checked);
			// The row takes the taps, so that the text toggles the box too.
			box.setClickable(false);
			row.addView(box);
			if (checkable) {
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						box.toggle();
					}
				});
			}
			listItems.add(row);
			return this;
		}

		public Dialog create() {
			Dialog dlg = new Dialog(context);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater inflater = LayoutInflater.from(context);
			View frame = inflater.inflate(R.layout.custom_dialog_designer, null);
			titleView = (TextView) frame.findViewById(R.id.custom_dialog_designer_title);

			if (contentLayout != 0) {
				inflater.inflate(contentLayout, (ViewGroup) frame.findViewById(R.id.custom_dialog_designer_content), true);
			}

			ViewGroup list = (ViewGroup) frame.findViewById(R.id.custom_dialog_designer_list);
			for (View item : listItems) {
				list.addView(item);
			}
			list.setVisibility(listItems.isEmpty() ? View.GONE : View.VISIBLE);

			dlg.setContentView(frame);
			if (background != null) {
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(background)));
			}

			dialog = dlg;
			applyTitle();
			return dlg;
		}

		private void applyTitle() {
			if (title == null) {
				titleView.setVisibility(View.GONE);
				return;
			}
			titleView.setText(title);
			if (titleTextColor != null) titleView.setTextColor(Color.parseColor(titleTextColor));
			titleView.setCompoundDrawablesWithIntrinsicBounds(titleDrawable, 0, 0, 0);
			titleView.setVisibility(View.VISIBLE);
		}
	}
}
