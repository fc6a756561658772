package com.cydazo.leveldblib;

/**
 * Receives the result code of an EditMapAsync (its SUCCESS_* and ERROR_* values).
 */
public interface AsyncTaskListener {
	
	void onTaskComplete(int result);
}
