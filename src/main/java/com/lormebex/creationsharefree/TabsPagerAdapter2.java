/*
 * Builds one page for each entry in the activity's tabs array, and each page holds a
 * CreationsListView whose category is the page position. Pages are plain views rather than
 * fragments: instantiateItem builds and attaches one, destroyItem detaches it, and the returned
 * page view serves as its own key.
 */
package com.lormebex.creationsharefree;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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
		
		View listView = inflater.inflate(R.layout.creations_list_view, null);
		CreationsListView creationsListView = (CreationsListView)listView.findViewById(android.R.id.list);
		// The category is set before initiate runs, so the list starts with its position as its
		// category; the second tab, for example, gets category 1.
		creationsListView.setCategory(position);
		
		View page = inflater.inflate(R.layout.creations_list, null);
		RelativeLayout listContainer = (RelativeLayout)page.findViewById(R.id.creations_list_container);
		listContainer.addView(creationsListView);
		// The page is added after the pages already there; destroyItem clears and removes it.
		container.addView(page);
		creationsListView.initiate(this.mainActivity, position);
		
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		View page = (View)object;
		RelativeLayout listContainer = (RelativeLayout)page.findViewById(R.id.creations_list_container);
		// The list container is emptied before the page is removed, which detaches the list view
		// from it.
		listContainer.removeAllViews();
		container.removeView(page);
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return this.mainActivity.tabs[position];
	}
	
}
