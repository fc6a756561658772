/*
 * Immutable pairing of a numeric category id with the string resource naming it.
 */
package com.lormebex.creationsharefree;

public class Category {
	public final int id;
	public final int nameResId;
	
	public Category(int id, int nameResId) {
		this.id = id;
		this.nameResId = nameResId;
	}
}
