package com.lormebex.creationsharefree;

/**
 * A listener set by a creation fragment to observe the actions of itself and other creation fragments, in order to keep track of such changes and display them without refreshing the entire list of creations.
 *
 */
public interface CreationRefreshListener {
	/**
	 * Each callback passes the affected creation so only that entry needs updating.
	 */
	public void onCreationDeleted(Creation c);
	public void onCreationInstalled(Creation c);
	public void onCreationUninstalled(Creation c);
	public void onCreationUpdated(Creation c);
	public void onRefreshCreations();
	public void onSortBy(String criteria);
}
