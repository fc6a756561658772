/*
 * Callback that receives a finished HttpAsync and an int result.
 */
package com.lormebex.creationsharefree;

public interface AsyncTaskListener {
	void onTaskComplete(HttpAsync httpAsync, int result);
}
