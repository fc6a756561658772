/*
 * Defines the fixed set of creation categories as shared Category constants. It exposes them as
 * arrays, with or without the leading on-device entry, and as parallel arrays of name resource ids
 * and resolved strings. The no-argument overloads always leave out the on-device category.
 */
package com.lormebex.creationsharefree;

import android.content.Context;

public class Categories {
	/**
	 * Distinct int codes 0 to 4, separate from the Category ids below.
	 */
	public static final int VIEW_CREATIONS_TYPE_NORMAL = 0;
	public static final int VIEW_CREATIONS_TYPE_ON_DEVICE = 1;
	public static final int VIEW_CREATIONS_TYPE_MY_CREATIONS = 2;
	public static final int VIEW_CREATIONS_TYPE_USERS_CREATIONS = 3;
	public static final int VIEW_CREATIONS_TYPE_SEARCH = 4;
	
	public static final Category category_on_device = new Category(0, R.string.category_on_device);
	public static final Category category_houses = new Category(1, R.string.category_houses);
	public static final Category category_buildings = new Category(2, R.string.category_buildings);
	public static final Category category_sky_scrapers = new Category(3, R.string.category_sky_scrapers);
	public static final Category category_castles = new Category(4, R.string.category_castles);
	public static final Category category_rollercoasters = new Category(5, R.string.category_rollercoasters);
	public static final Category category_pixel_art = new Category(6, R.string.category_pixel_art);
	public static final Category category_other = new Category(7, R.string.category_other);
	
	/**
	 * Without on-device, index i holds id i+1, so index 0 is houses with id 1; in
	 * categories_with_on_device, index and id match.
	 */
	public static final Category[] categories = new Category[] {
		category_houses, category_buildings, category_sky_scrapers,
		category_castles, category_rollercoasters, category_pixel_art,
		category_other
	};

	public static final Category[] categories_with_on_device = new Category[] {
		category_on_device,
		category_houses, category_buildings, category_sky_scrapers,
		category_castles, category_rollercoasters, category_pixel_art,
		category_other
	};
	
	/**
	 * Returns the shared static array itself, not a copy, so writing into it changes it for every
	 * caller.
	 */
	public static Category[] getCategories (boolean withOnDeviceCategory) {
		return (withOnDeviceCategory) ? categories_with_on_device : categories;
	}
	
	public static Category[] getCategories() {
		return getCategories(false);
	}
	
	/**
	 * The result is parallel to getCategories: resIds[i] names cats[i].
	 */
	public static int[] getCategoryNameResIds(boolean withOnDeviceCategory) {
		Category[] cats = getCategories(withOnDeviceCategory);
		int[] resIds = new int[cats.length];
		for(int i = 0; i < cats.length; ++i) {
			resIds[i] = cats[i].nameResId;
		}
		return resIds;
	}
	
	public static int[] getCategoryNameResIds() {
		return getCategoryNameResIds(false);
	}
	
	public static String[] getCategoryNames(Context context, boolean withOnDeviceCategory) {
		int[] resIds = getCategoryNameResIds(withOnDeviceCategory);
		String[] names = new String[resIds.length];
		for(int i = 0; i < resIds.length; ++i) {
			// Resolved through the given context's resources, so the strings follow its current
			// locale.
			names[i] = context.getResources().getString(resIds[i]);
		}
		return names;
	}
	
	public static String[] getCategoryNames(Context context) {
		return getCategoryNames(context, false);
	}
}
