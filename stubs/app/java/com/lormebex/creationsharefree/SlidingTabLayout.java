/*
 * Builds one inflated tab per pager page, selects that tab's page on a tap, and redraws the
 * indicator and dividers under the selected tab after each page selection.
 */
package com.lormebex.creationsharefree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Small replacement for the SlidingTabLayout of the Android samples: a scrolling strip with one
 * tab (the custom tab view, showing the adapter's page title) per page of a ViewPager. A tap on a
 * tab selects its page; the selected tab is marked by a strip in the indicator colour along its
 * bottom and scrolled into view; dividers in the divider colour separate the tabs. The pager's
 * page changes are passed on to the listener set with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	private final LinearLayout tabStrip;
	private final Paint paint = new Paint();
	private int tabViewLayoutId;
	private int tabViewTextViewId;
	private int[] indicatorColors = {0xff33b5e5};
	private int[] dividerColors = {0x20000000};
	private int selectedPosition;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setCustomTabView(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	public void setSelectedIndicatorColors(int... colors) {
		indicatorColors = colors;
		invalidate();
	}

	public void setDividerColors(int... colors) {
		dividerColors = colors;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		viewPagerPageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		tabStrip.removeAllViews();
		viewPager.addOnPageChangeListener(new InternalViewPagerListener());
		PagerAdapter adapter = viewPager.getAdapter();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
			((TextView) tabView.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));
			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingTabLayout.this.viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tabView);
		}
		selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		selectedPosition = position;
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			tabStrip.getChildAt(i).setSelected(i == position);
		}
		View tab = tabStrip.getChildAt(position);
		if (tab != null) {
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int height = getHeight();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			int left = tabStrip.getLeft() + tabStrip.getChildAt(i).getLeft();
			if (i == selectedPosition) {
				int right = tabStrip.getLeft() + tabStrip.getChildAt(i).getRight();
				paint.setColor(indicatorColors[i % indicatorColors.length]);
				canvas.drawRect(left, height - 3 * density, right, height, paint);
			}
			if (i > 0) {
				paint.setColor(dividerColors[i % dividerColors.length]);
				canvas.drawRect(left, height / 4, left + density, height * 3 / 4, paint);
			}
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

	}

}
