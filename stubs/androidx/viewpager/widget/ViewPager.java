package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for androidx.viewpager's ViewPager (not served here): shows one page of its adapter at a
 * time and moves to the next or previous page on a horizontal swipe.
 */
public class ViewPager extends FrameLayout {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private PagerAdapter adapter;
	private OnPageChangeListener listener;
	private int current = -1;
	private Object currentItem;
	private float downX;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
		showPage(0);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	private void showPage(int position) {
		if (adapter == null || position < 0 || position >= adapter.getCount() || position == current)
			return;
		if (currentItem != null)
			adapter.destroyItem(this, current, currentItem);
		current = position;
		currentItem = adapter.instantiateItem(this, position);
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			// A swipe of a fifth of the width turns the page, leftwards to the next one.
			if (Math.abs(dx) > getWidth() / 5f)
				showPage(dx < 0 ? current + 1 : current - 1);
		}
		return true;
	}
}
