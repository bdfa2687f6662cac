package androidx.viewpager.widget;

import android.view.View;

/**
 * Stand-in for androidx.viewpager's PagerAdapter (not served here): the page source of
 * {@link ViewPager}, with the members that the project's adapter implements.
 */
public abstract class PagerAdapter {

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	public abstract Object instantiateItem(View container, int position);

	public abstract void destroyItem(View container, int position, Object object);
}
