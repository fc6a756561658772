/*
 * Backs a list of creations from one of two sources: on-device creations copied in pages from
 * MainActivity, or server creations fetched in two steps. The server steps are first up to 256
 * keys for the current type, category and sort, then pages of 20 creations by those keys.
 * getCreationKeys starts a key request, and onTaskComplete handles both key and page responses: it
 * stores the keys, asks for the first page through addMoreItems, and appends each page to
 * creations. isLoading blocks overlapping loads, and isRefreshing marks a refresh whose keys
 * rebuild the list through reorderCreations. A row's overflow button opens a popup acting on
 * currentMenuCreation, and refresh-listener callbacks insert, remove or replace rows by key.
 */
package com.lormebex.creationsharefree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreationAdapter extends BaseAdapter 
                             implements AsyncTaskListener, 
                                        View.OnClickListener,
                                        PopupMenu.OnMenuItemClickListener,
                                        CreationRefreshListener {
	
	/**
	 * Upper bound on the number of keys asked for by every key request.
	 */
	private static final int MAX = 256;
	private String TAG = "CREATION SHARE";
	private Context context;
	private MainActivity mainActivity;
	private CreationsFragment creationsFragment;
	private ViewCreationsFragment viewCreationsFragment;
	private int type;
	/**
	 * Number of items taken so far from the on-device list, used as the start index of the next
	 * on-device page.
	 */
	private int mCount = 0;
	/**
	 * Creation of the row whose popup was last opened; set in onClick and read when a menu item is
	 * chosen, since the item callback gets only the item.
	 */
	private Creation currentMenuCreation = null;
	private boolean isOnDevice = false;
	/**
	 * True while a key or page request is outstanding; addMoreItems does nothing while it is set,
	 * and onTaskComplete clears it.
	 */
	private boolean isLoading = false;
	private boolean isRefreshing = false;
	private boolean isSearch = false;
	private String searchQuery = null;
	private String sortBy = null;
	private String loadedSortBy = null;
	private int category;
	private ImageLoader imageLoader;

	
	/**
	 * Keys from the latest accepted key response, in display order; null before the first response
	 * and after loadAgain. Pages are fetched by offset into this array.
	 */
	private String[] creationKeys;
	// The page request of the current load; onTaskComplete drops a page asked for before it.
	private HttpAsync pageRequest;
	private ArrayList<Creation> creations;
	private String userKey;
	
    /**
     * Derives search and on-device modes from type and starts the first load at once: on-device
     * lists copy their first 20 synchronously, the others send a key request.
     */
    public CreationAdapter(MainActivity mainActivity, ViewCreationsFragment viewCreationsFragment, CreationsFragment creationsFragment, int resource,
    		int type, int category, String userKey) {
        super();
        
        this.loadedSortBy = "";
        this.sortBy = "last_n";
        
        this.context = mainActivity.getApplicationContext();
        this.mainActivity = mainActivity;
        this.viewCreationsFragment = viewCreationsFragment;
        this.creationsFragment = creationsFragment;
        this.type = type;
        this.userKey = userKey;
		this.isSearch = (type == Categories.VIEW_CREATIONS_TYPE_SEARCH);
	   	 creations = new ArrayList<Creation>();
		this.category = category;
		this.isOnDevice = (type == Categories.VIEW_CREATIONS_TYPE_ON_DEVICE);
		
        if (this.viewCreationsFragment != null) {
    		// Must run before getCreationKeys below, which sends getSortBy() with the request, so
    		// the fragment's choice replaces the default "last_n".
    		setSortBy(this.viewCreationsFragment.getSortBy());
    	}
    	
		if (isOnDevice) {
			addMoreItems(20);
		} else {
			 getCreationKeys();
		}
    }
    
    /**
     * Must be called before getView shows a row holding a creation, which calls imageLoader
     * directly.
     */
    public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	/*
	 * SEARCHING AND LOADING
	 */
    
    // in search mode, sets the search query and loads again
    public void search(String searchQuery) {
    	if (isSearch) {
		    this.searchQuery = searchQuery;
		    loadAgain();
		}
	}

    // clears the loaded creations and requests the keys again
    public void loadAgain() {
    	// Clearing pageRequest makes onTaskComplete drop any page still in flight from the
    	// previous load.
    	creations = new ArrayList<Creation>();
		creationKeys = null;
		pageRequest = null;
		notifyDataSetChanged();
		
		getCreationKeys();
    }
    
    public void showLoadingFooter() {
    	if (creationsFragment != null) {
			creationsFragment.addLoadingFooter();
		}
    }

    /**
     * Runs one refresh at a time; the key response clears isRefreshing and rebuilds the list
     * through reorderCreations rather than appending. On-device lists ignore it.
     */
    public void refresh() {
		if (!isRefreshing() && !isOnDevice) {
        	this.isRefreshing = true;
        	getCreationKeys();
		}
    }
    
    public void refreshOnDevice() {
    	if (!isRefreshing() && !isOnDevice) {
        	this.isRefreshing = true;
        	getCreationKeys();
		}
    }
    
    /**
     * With no keys yet, retries the key request; with keys not yet shown, retries the next page of
     * 20; once every key is shown, asks for the keys again.
     */
    public void retryLoading() {
    	if (creationKeys == null && !isOnDevice) {
    		getCreationKeys();
    	} else if (getCount() < creationKeys.length) {
    		addMoreItems(20);
    	} else {
    		getCreationKeys();
    	}
    }
    
    /**
     * Ignored while a request is outstanding. In server mode it asks for num creations starting at
     * creations.size() in creationKeys, e.g. 20 shown and num 20 asks for keys 20 to 39, and the
     * page arrives later in onTaskComplete. On-device mode copies synchronously and never sets
     * isLoading.
     */
    public void addMoreItems(int num) {
    	if (!isLoading) {
    		if (isOnDevice) {
    			ArrayList<Creation> onDeviceCreations = mainActivity.getOnDeviceCreations(category);
    			// Copies at most num items, starting at mCount. For example, with mCount 0, num 20
    			// and 35 on the device, items 0 to 19 are added and mCount becomes 20.
    			for (int i=mCount; i<onDeviceCreations.size() && ((i-mCount) < num); i++){
    				creations.add(onDeviceCreations.get(i));
    			}
    			mCount = Math.min(onDeviceCreations.size(), mCount + num);
    			notifyDataSetChanged();
    		} else {
    			this.isLoading = true;
    			// Kept so onTaskComplete can tell this page's response from one sent before a
    			// reload.
    			pageRequest = mainActivity.getHttpAsync(this, false);
    			pageRequest.getCreationsByKeys(creationKeys, creations.size(), num);
    		}
    	}
    }
    
    /**
     * Each branch asks for up to MAX keys, marks the adapter loading and shows the footer. A
     * search with a null or empty query sends nothing, and the on-device type matches no case.
     */
    public void getCreationKeys() {
    	switch (type) {
    		case Categories.VIEW_CREATIONS_TYPE_NORMAL: 
    			mainActivity.getHttpAsync(this, false).getCreationKeys(MAX , category, getSortBy());
    			isLoading = true;
    			showLoadingFooter();
    			break;
    		case Categories.VIEW_CREATIONS_TYPE_MY_CREATIONS:
    			// Uses the signed-in user's key from MainActivity, where the next case uses the
    			// userKey given to the constructor.
    			mainActivity.getHttpAsync(this, true).getCreationKeysForUser(MAX , category, getSortBy(), mainActivity.getUserKey());
    			isLoading = true;
    			showLoadingFooter();
    			break;
    		case Categories.VIEW_CREATIONS_TYPE_USERS_CREATIONS:
    			mainActivity.getHttpAsync(this, true).getCreationKeysForUser(MAX , category, getSortBy(), userKey);
    			isLoading = true;
    			showLoadingFooter();
    			break;
    		case Categories.VIEW_CREATIONS_TYPE_SEARCH:
    	    	if (searchQuery != null && searchQuery.length() > 0) {
    	    		mainActivity.getHttpAsync(this, true).getCreationKeysBySearch(MAX, searchQuery);
    	    		isLoading = true;
    	    		showLoadingFooter();
    	    	}
    			break;
    	}    	
    }
    
    public int getNumCreationsAvailable() {
    	// Total keys known, which exceeds getCount while pages remain unloaded.
    	return (creationKeys == null) ? 0 : creationKeys.length;
    }
    
    
    /*
     * OVERRIDDEN BASEADAPTER METHODS
     */
    
    @Override
    public int getCount() {
        return creations.size();
    }

    public Creation getCreation(int pos) {
    	// Positions past the loaded items give null, which getView shows as a "Loading" row.
    	if (pos >= creations.size()) {
    		return null;
    	} else {
    		return creations.get(pos);
    	}
    }
    
    @Override
    public Creation getItem(int pos) {
        return getCreation(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }
    
    
    /*
     * 
     * METHODS
     */
    
    public void setSortBy(String sortBy) {
    	// A null argument keeps the current sort.
    	if (sortBy != null) {
    		this.sortBy = sortBy;
    	}
    }
    
    public String getSortBy() {
    	return this.sortBy;
    }
    
    public boolean isLoading() {
    	return isLoading;
    }
    
    public boolean isRefreshing() {
    	return isRefreshing;
    }
    
	@SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still holds the previous row's text and tag; the steps below set them
		// again for this position.
		if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.creation_list_item, null);
        }
		
		Creation creation = getCreation(position);
		
		ImageView image = (ImageView) convertView.findViewById(R.id.creationImage);
		TextView textViewName = (TextView) convertView.findViewById(R.id.creationName);
		TextView textViewUser = (TextView) convertView.findViewById(R.id.creationUser);
		TextView textViewDownloads = (TextView) convertView.findViewById(R.id.creationDownloads);
		TextView textViewDimensions = (TextView) convertView.findViewById(R.id.creationDimensions);
		ImageView buttonOverflow = (ImageView) convertView.findViewById(R.id.imageButtonOverflow);
		buttonOverflow.setOnClickListener(this);
		
		if (creation == null) {
			if (textViewName != null) {
				// Numbering is 1-based: position 0 shows "1. Loading".
				textViewName.setText((position + 1) + ". " + "Loading");
			}
		} else {
			buttonOverflow.setTag(creation);
			if (textViewName != null) {
				textViewName.setText((position + 1) + ". " + creation.getName());
			}
			if (textViewUser != null) {
				textViewUser.setText(creation.getCreatorNickname());
			}
			if (textViewDownloads != null) {
				// The singular label is used only for exactly one download; zero uses the plural.
				if (creation.getNumDownloads() == 1) {
					textViewDownloads.setText(creation.getNumDownloadsString() + " " + context.getString(R.string.download));
				} else {
					textViewDownloads.setText(creation.getNumDownloadsString() + " " + context.getString(R.string.downloads));
				}
			}
			if (textViewDimensions != null) {
				textViewDimensions.setText(creation.getDimensionsString(context));
			}
			if (image != null) {
				String url = creation.getThumbnailURL(context);

				imageLoader.displayImage(url, image);
			}
		}
		
        return convertView;
    }
	
	/**
	 * Rebuilds the list after a refresh: replaces the keys, empties the list and resets mCount,
	 * then asks for the first page of 20. onTaskComplete has cleared isLoading before calling
	 * this, so the page request is sent.
	 */
	private void reorderCreations(String[] keys) {
		Log.d(TAG, "REORDING CREATIONS");
		this.mCount = 0;
		creations = new ArrayList<Creation>();
		this.creationKeys = keys;
		addMoreItems(20);
		notifyDataSetChanged();
	}
	
	/*
	 * INTERFACE METHODS
	 */
	
	/*
	 * TASK LISTENER INTERFACE
	 **/
	@Override
	public void onTaskComplete(HttpAsync httpAsync, int result) {
		// A page asked for before a sort, search or refresh is dropped; the new load goes on.
		if (httpAsync.getAction() == HttpAsync.ACTION_GET_CREATIONS_BY_KEYS && httpAsync != pageRequest) {
			return;
		}
		// Cleared for every other outcome, so a retry or the next page can start.
		isLoading = false;
		
		// A failed key request ends any refresh so another can start; the fragment hears of the
		// failure for every action.
		if (result != HttpAsync.STATUS_GOOD) {
			if (httpAsync.getAction() == HttpAsync.ACTION_GET_CREATION_KEYS) {
				if (isRefreshing()) {
					isRefreshing = false;
		    	}
			}
			if (creationsFragment != null) {
				creationsFragment.onLoadingFailed();
			}
		} else {
			JSONArray dataArray = httpAsync.getResponseDataJSONArray();
			
			switch (httpAsync.getAction()) {
				case HttpAsync.ACTION_GET_CREATION_KEYS:
					// ignore keys that were requested for a different sort order
					if (httpAsync.sortBy == null || getSortBy() == null || httpAsync.sortBy.equals(getSortBy())) {
						String[] keys = null;
						if (dataArray == null) {
							keys = new String[0];
						} else {
							keys = new String[dataArray.length()];
							// Keys are copied by index, so the server's order is kept.
							for (int i=0; i<dataArray.length(); i++) {
								String key = dataArray.optString(i);
								if (key != null) {
									keys[i] = key;
								}
							}
						}
						
						// A refresh rebuilds the list even with no data, using an empty key array.
						if (isRefreshing()) {
							// The refresh is done once the new keys are in, so the next one can run.
							isRefreshing = false;
							reorderCreations(keys);
						} else {
					    	// Only a missing array means no creations; an empty array takes the
					    	// other branch and requests a page.
					    	if (dataArray == null) {
					    		if (creationsFragment != null) {
							    	creationsFragment.removeLoadingFooter();
									creationsFragment.onNoCreations();
					    		}
							} else {
								this.creationKeys = keys;
								addMoreItems(20);
							}
						}
					}
					break;
				case HttpAsync.ACTION_GET_CREATIONS_DATA:
				case HttpAsync.ACTION_GET_CREATIONS_BY_KEYS:
				    // Entries that are not JSON objects are skipped; the others are appended in
				    // response order after the rows already shown.
				    if (dataArray == null) {
				    	if (creationsFragment != null) {
				    		creationsFragment.onLoaded();
				    	}
					} else {
						for (int i=0; i<dataArray.length(); i++) {
							JSONObject creationJSON = dataArray.optJSONObject(i);
							if (creationJSON != null) {
								Creation creation = new Creation(creationJSON);
								creations.add(creation);
								mCount++;
							}
						}
						notifyDataSetChanged();
						
						if (creationsFragment != null) {
			    			creationsFragment.onLoaded();
						}
					}
					break;
			}
		}
	}
	
	/*
	 * ON CLICK ENTERFACE
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick called");
		Object tag = v.getTag();
		// Only rows that have shown a creation carry one as their tag; for other clicks nothing
		// happens.
		if (tag != null && tag instanceof Creation) {
			Creation creation = (Creation)tag;
			
			currentMenuCreation = creation;
			
			Log.d(TAG, "SHOWING POPUP MENU key = " + creation.getKey());
			PopupMenu popup = new PopupMenu(mainActivity, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.creation_menu, popup.getMenu());
			
			boolean action_download_visible;
			boolean action_uninstall_visible;
			// Download and uninstall are exclusive: exactly one is visible. Rechecked, since another
			// object with this key may have been installed or removed.
			creation.recalculateOnDevice();
			if (creation.isOnDevice(context)) {
				action_download_visible = false;
				action_uninstall_visible = true;
			} else {
				action_download_visible = true;
				action_uninstall_visible = false;
			}
			
	        popup.getMenu().findItem(R.id.action_download).setVisible(action_download_visible);
	        popup.getMenu().findItem(R.id.action_uninstall).setVisible(action_uninstall_visible);
			
			popup.setOnMenuItemClickListener(this);
			popup.show();
		}
	}
	
	/*
	 * ON MENU ITEM CLICK ENTERFACE
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (currentMenuCreation != null) {
			switch (item.getItemId()) {
				case R.id.action_download:
					Log.d(TAG, "Download menu item clicked");
					mainActivity.download(currentMenuCreation);
					break;
				case R.id.action_share:
					mainActivity.shareCreation(currentMenuCreation);
					break;
				case R.id.action_uninstall:
					mainActivity.confirmUninstallCreation(currentMenuCreation);
					break;
			}
		}
		// Returns false for every item.
		return false;
	}

	/*
	 * CREATION REFRESH LISTENER INTERFACE
	 */
	@Override
	public void onCreationInstalled(Creation creation) {
		Log.d(TAG, "received onCreationInstalled");
		// Only the on-device list of the creation's category shows installs; new ones go to the top.
		if (type == Categories.VIEW_CREATIONS_TYPE_ON_DEVICE && creation.getCategory() == category) {
			creations.add(0, creation);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onCreationUninstalled(Creation creation) {
		Log.d(TAG, "received onCreationUninstalled");
		// Removes the first row whose key matches and returns at once; the iterator is not
		// advanced after the removal, so no concurrent-modification error arises.
		if (type == Categories.VIEW_CREATIONS_TYPE_ON_DEVICE && creations != null) {
			Creation c = null;
			
			for (Iterator<Creation> j = creations.iterator();j.hasNext();) {
				c = j.next();
				if (c.getKey().equals(creation.getKey())) {
					creations.remove(c);
					notifyDataSetChanged();
					return;
				}
			}
		}
	}

	@Override
	public void onCreationDeleted(Creation creation) {
		// On-device lists ignore deletions; the other lists drop the first matching row.
		if (type != Categories.VIEW_CREATIONS_TYPE_ON_DEVICE && creations != null) {
			Creation c = null;
			
			for (Iterator<Creation> j = creations.iterator();j.hasNext();) {
				c = j.next();
				if (c.getKey().equals(creation.getKey())) {
					creations.remove(c);
					notifyDataSetChanged();
					return;
				}
			}
		}
	}

	@Override
	public void onRefreshCreations() {
	}

	@Override
	public void onCreationUpdated(Creation creation) {
		// Replaces the first row with a matching key in place, so its position in the list is
		// kept.
		if (type != Categories.VIEW_CREATIONS_TYPE_ON_DEVICE && creations != null) {
			for (int i=0; i<creations.size(); i++) {
				if (creations.get(i).getKey().equals(creation.getKey())) {
					creations.set(i, creation);
					notifyDataSetChanged();
					return;
				}
			}
		}
	}

	@Override
	public void onSortBy(String sortBy) {
		// The same sort again does nothing; a different one clears the list and requests keys in
		// the new order.
		if (!sortBy.equals(getSortBy())) {
			setSortBy(sortBy);
			loadAgain();
		}
	}
}
