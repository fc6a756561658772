package com.lormebex.creationsharefree;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Gives one CreationsFragment per tab, cached in fragments so getItem returns the same instance
 * every time.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
	
	private MainActivity mainActivity;
	private ViewCreationsFragment viewCreationsFragment;
	private int type;
	private ArrayList<CreationsFragment> fragments;
	private String userKey;
	

	public TabsPagerAdapter(MainActivity mainActivity, FragmentManager fm, int type) {
		super(fm);
		this.mainActivity = mainActivity;
		this.type = type;
		// Without a viewCreationsFragment, getCount is 0, so the cache list is empty.
		this.initArrayList();
	}
	
	public TabsPagerAdapter(ViewCreationsFragment viewCreationsFragment, FragmentManager fm, int type) {
		super(fm);
		this.viewCreationsFragment = viewCreationsFragment;
		this.mainActivity = viewCreationsFragment.getMainActivity();
		this.type = type;
		this.userKey = viewCreationsFragment.getUserKey();
		this.initArrayList();
	}
	
	/**
	 * Fills one null slot per tab so getItem can set by index. The size is fixed at construction.
	 */
	private void initArrayList() {
		this.fragments = new ArrayList<CreationsFragment>();
		for(int i=0; i<this.getCount(); i++)
			this.fragments.add(null);
	}
	
	public void refresh() {
		// if the fragment list exists
		if(this.fragments!=null) {
			// loop through and refresh each fragment
			for(CreationsFragment cf : this.fragments) {
				if(cf!=null)
					cf.refresh();
			}
		}
	}
	
	@Override
	public ListFragment getItem(int index) {
		// Fragment being attached
		CreationsFragment listFragment;
		
		// Each slot is filled on first request and reused after that.
		if(this.fragments.get(index)==null) {
		
			Log.d("CREATION SHARE", "TabsPagerAdapter ListFragment being created");
			
			// Setup the listFragment with the correct data
			listFragment = new CreationsFragment(this.viewCreationsFragment, this.type);
			listFragment.setCategory(getCategory(index));
			listFragment.setUserKey(this.userKey);
			
			this.fragments.set(index, listFragment);
		} else {
			
			Log.d("CREATION SHARE", "TabsPagerAdapter ListFragment being reused");
			
			listFragment = this.fragments.get(index);
		}
		
		return listFragment;
	}
	
	/**
	 * The pager takes a tab's fragment back from the fragment manager without calling getItem
	 * (e.g. after Back), so what it gives is cached too and refresh reaches it.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object fragment = super.instantiateItem(container, position);
		this.fragments.set(position, (CreationsFragment) fragment);
		return fragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		//do nothing so we don't destroy the fragment's current state from memory
	}
	
	/**
	 * Returns 0 when there is no viewCreationsFragment.
	 */
	public int getCategory(int index) {
		return this.viewCreationsFragment!=null?this.viewCreationsFragment.categories[index].id:0; 
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return this.viewCreationsFragment!=null?this.viewCreationsFragment.getTabsPageTitle(position):"";
	}

	@Override
	public int getCount() {
		return this.viewCreationsFragment!=null?this.viewCreationsFragment.getTabsCount():0; // get item count - equal to number of tabs 
	}

}
