/*
 * Hosts a tabbed pager of creation categories for one list type, sort order and optional user, and
 * relays creation events to registered listeners. The host activity is captured on attach and the
 * layout is inflated in onCreateView. onActivityCreated then loads the category names, builds the
 * adapter, wires the sliding tab strip and registers this fragment with the activity as a refresh
 * listener. Events from the activity are passed on, in registration order, to each adapter added
 * through addCreationRefreshListener. Type, sort order and user key are written to the saved state
 * and read back in onCreate.
 */
package com.lormebex.creationsharefree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewCreationsFragment extends Fragment implements CreationRefreshListener {

	private int type;
	private String sortBy;
	/**
	 * Set in onAttach by casting the host, so a host that is not a MainActivity fails there with a
	 * ClassCastException.
	 */
	private MainActivity mainActivity;
	/**
	 * Application context rather than the activity, taken in onAttach and used for category names
	 * and tab titles.
	 */
	private Context context;
	private View rootView;
	private TabsPagerAdapter mAdapter;
	private ViewPager viewPager;
	private SlidingTabLayout mSlidingTabLayout;
	private User user;
	private String userKey;
	/**
	 * Receives every relayed event; duplicates are not filtered, so an adapter added twice gets
	 * each event twice.
	 */
	private ArrayList<CreationRefreshListener> creationRefreshListeners = new ArrayList<CreationRefreshListener>();

	public String[] tabs = {};
	public Category[] categories = {};
	public final int startTab = 0;
	
	public ViewCreationsFragment()
	{
		// Every constructor starts from this default and setSortBy ignores null, so a null
		// argument or a missing bundle value leaves last_n in place.
		this.sortBy = "last_n";
	}
	
	public ViewCreationsFragment(int type)
	{
		this.sortBy = "last_n";
		this.type = type;
	}
	
	public ViewCreationsFragment(int type, String sortBy_)
	{
		this.sortBy = "last_n";
		this.type = type;
		setSortBy(sortBy_);
	}
	
	public ViewCreationsFragment(int type, String sortBy_, User user)
	{
		this.sortBy = "last_n";
		this.type = type;
		setSortBy(sortBy_);
		setUser(user);
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        context = getActivity().getApplicationContext();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Type, sort order and user key come back from the bundle. With the instance retained, the
		// fields keep their in-memory values instead.
		if(savedInstanceState != null)
		{
			type = savedInstanceState.getInt("type", 0);
			setSortBy(savedInstanceState.getString("sortBy"));
			setUserKey(savedInstanceState.getString("userKey"));
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Relies on context from onAttach and rootView from onCreateView, both of which run before
		// this callback.
		tabs = Categories.getCategoryNames(context, false);
		categories = Categories.getCategories(false);
		mAdapter = new TabsPagerAdapter(this, getChildFragmentManager(), type);
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		viewPager.setAdapter(mAdapter);
		
		mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
		
		mSlidingTabLayout.setCustomTabView(R.layout.tab_view, R.id.tab_text_view);
		mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tab_indicator));
		mSlidingTabLayout.setDividerColors(getResources().getColor(R.color.tab_divider));
		mSlidingTabLayout.setViewPager(viewPager);
		mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// Registered on every run of this callback; the activity then forwards creation events
		// here, and this fragment passes them on to its own listeners.
		mainActivity.addCreationRefreshListener(this);
		// Selecting page 1 first makes the move to page 0 an actual page change, so the pager and
		// tab strip settle on the first tab through a selection change rather than a no-op.
		viewPager.setCurrentItem(1);
		viewPager.setCurrentItem(0);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The retained instance keeps its fields across configuration changes, while onAttach
		// still refreshes mainActivity and context for the new host.
		setRetainInstance(true);
		rootView = inflater.inflate(R.layout.fragment_view_creations, container, false);
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle saved)
	{
		super.onSaveInstanceState(saved);
		saved.putInt("type", getType());
		saved.putString("sortBy", getSortBy());
		// Written even when null; onCreate reads it back through setUserKey, so a null key stays
		// null.
		saved.putString("userKey", getUserKey());
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setSortBy(String sortBy_)
	{
		if(sortBy_ != null)
			this.sortBy = sortBy_;
	}
	
	public String getSortBy()
	{
		return sortBy;
	}
	
	/**
	 * A null user clears the user but keeps any earlier user key.
	 */
	public void setUser(User user_)
	{
		this.user = user_;
		if(this.user != null)
		{
			setUserKey(this.user.getKey());
		}
	}
	
	public User getUser()
	{
		return this.user;
	}
	
	public String getUserNickname() {
		User user = getUser();
		return user == null ? null : user.getNickname();
	}
	
	public void setUserKey(String userKey_)
	{
		this.userKey = userKey_;
	}
	
	public String getUserKey()
	{
		return userKey;
	}
	
	public MainActivity getMainActivity() {
		return mainActivity;
	}
	
	/**
	 * Works only after onActivityCreated has set viewPager; an adapter of another type, or none,
	 * makes this a no-op.
	 */
	public void refresh() {
		PagerAdapter adapter = viewPager.getAdapter();
		if(adapter instanceof TabsPagerAdapter) {
			TabsPagerAdapter tabsAdapter = (TabsPagerAdapter) adapter;
			tabsAdapter.refresh();
		}
	}
	
	/**
	 * Out-of-range positions yield an empty title: with three categories, position 3 or -1 returns
	 * an empty string.
	 */
	public CharSequence getTabsPageTitle(int position) {
		return position >= 0 && position < categories.length ? 
				context.getResources().getText(categories[position].nameResId) : "";
	}
	
	public int getTabsCount()
	{
		return categories.length;
	}
	
	public void addCreationRefreshListener(CreationAdapter creationAdapter) {
		creationRefreshListeners.add(creationAdapter);
	}

	@Override
	public void onCreationInstalled(Creation installedCreation) {
		for(CreationRefreshListener creationRefreshListener : creationRefreshListeners) {
			creationRefreshListener.onCreationInstalled(installedCreation);
		}
	}

	@Override
	public void onCreationUninstalled(Creation uninstalledCreation) {
		for(CreationRefreshListener creationRefreshListener : creationRefreshListeners) {
			creationRefreshListener.onCreationUninstalled(uninstalledCreation);
		}
	}
	
	@Override
	public void onCreationDeleted(Creation creation) {
		for(CreationRefreshListener creationRefreshListener : creationRefreshListeners) {
			creationRefreshListener.onCreationDeleted(creation);
		}		
	}
	
	@Override
	public void onRefreshCreations() {
		for(CreationRefreshListener creationRefreshListener : creationRefreshListeners) {
			creationRefreshListener.onRefreshCreations();
		}		
	}

	@Override
	public void onCreationUpdated(Creation updatedCreation) {
		for(CreationRefreshListener creationRefreshListener : creationRefreshListeners) {
			creationRefreshListener.onCreationUpdated(updatedCreation);
		}				
	}

	@Override
	public void onSortBy(String sortBy) {
		Log.d("CREATION SHARE", "On sort by called!!!");
		setSortBy(sortBy);
		for(CreationRefreshListener creationRefreshListener : creationRefreshListeners) {
			creationRefreshListener.onSortBy(sortBy);
		}				
	}
	
	
}
