package com.lormebex.creationsharefree;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Builds a list view per tab directly, with titles taken from mainActivity.tabs.
 */
public class TabsPagerAdapter2 extends PagerAdapter {
	
	private MainActivity mainActivity;

	public TabsPagerAdapter2(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public int getCount() {
		return this.mainActivity.tabs.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		
		LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view1 = inflater.inflate(R.layout.creations_list_view, null);
		CreationsListView creationsListView = (CreationsListView)view1.findViewById(android.R.id.list);
		// The page position is used as the category and also passed to initiate.
		creationsListView.setCategory(position);
		
		View view2 = inflater.inflate(R.layout.creations_list, null);
		RelativeLayout rel = (RelativeLayout)view2.findViewById(R.id.creations_list_container);
		rel.addView(creationsListView);
		// The page is added after the pages already there; destroyItem clears and removes it.
		container.addView(view2);
		creationsListView.initiate(this.mainActivity, position);
		
		return view2;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		View view = (View)object;
		RelativeLayout rel = (RelativeLayout)view.findViewById(R.id.creations_list_container);
		rel.removeAllViews();
		container.removeView(view);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return this.mainActivity.tabs[position];
	}
	
}
