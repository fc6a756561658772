package com.lormebex.creationsharefree;

import org.json.JSONObject;

/**
 * A class that manages the download of a creation from the server and writes all files so they are accessible from the device.
 *
 */
public class CreationDownloader implements AsyncTaskListener {

	private MainActivity mainActivity;
	private String key;
	private Creation creation;
	private Creation oldCreation;
	private HttpAsync async;
	
	/**
	 * @param mainActivity The main activity.
	 * @param oldCreation The old Creation (if this is an update).
	 */
	public CreationDownloader(MainActivity mainActivity, Creation oldCreation) {
		this.mainActivity = mainActivity;
		// The update constructor takes its key from oldCreation, so oldCreation must not be null
		// here.
		this.key = oldCreation.getKey();
		this.oldCreation = oldCreation;
	}
	
	/**
	 * @param mainActivity The main activity.
	 * @param key The keyID of the creation being downloaded.
	 */
	public CreationDownloader(MainActivity mainActivity, String key) {
		this.mainActivity = mainActivity;
		this.key = key;
	}
	
	/**
	 * Download this creation from the server.
	 */
	public void download() {
		if (key == null) {
			// No request has run yet, so the async field is still null when the failure is
			// reported.
			returnFailure();
			return;
		}
		mainActivity.getHttpAsync(this, false).getCreationData(key);
	}
	
	public Creation getCreation() { return creation; }
	
	private void returnFailure() {
		mainActivity.onCreationDownloadFailure(this, async);
	}
	
	private void returnSuccess() {
		mainActivity.onCreationDownloadSuccess(this);
	}
	
	@Override
	public void onTaskComplete(HttpAsync async, int result) {
		switch(async.getAction()) {
		// This branch parses the creation and starts the file download; the
		// ACTION_DOWNLOAD_CREATION_DOWNLOADABLE branch adds the creation field set here, so it relies
		// on this branch running first.
		case HttpAsync.ACTION_GET_CREATION_DATA:
			if (async.wasResponseSuccess()) {
				// Confirm the response has JSON data.
				JSONObject jObject = async.getResponseDataJSONObject();
				if (jObject == null) {
					returnFailure();
					return;
				}
				
				// Convert the JSON from the response to a Creation object.
				creation = new Creation(jObject);
				// A response for a different key is rejected, so the wrong creation is never
				// downloaded or added under this key.
				if (!creation.getKey().equals(key)) {
					returnFailure();
					return;
				}
				
				// Get the directory used to save the file stream.
				String directoryPath = CreationFileUtils.getCreationsDir(mainActivity).getAbsolutePath();
				
				// Get the temporary .zip path used to save the filestream.
				String tempZipPath = CreationFileUtils.getTempCreationZip(mainActivity, key).getAbsolutePath();
				
				// Download the downloadable files behind this creation.
				mainActivity.getHttpAsync(this, true).showDialog().downloadDownloadablesFile(key, tempZipPath, directoryPath);
			} else {
				this.async = async;
				returnFailure();
			}
			break;
		case HttpAsync.ACTION_DOWNLOAD_CREATION_DOWNLOADABLE:
			if (async.wasResponseSuccess()) {
				mainActivity.addOnDeviceCreation(creation);
				// oldCreation is set only by the update constructor, so a fresh download skips
				// this.
				if (oldCreation != null) oldCreation.recalculateOnDevice();
				returnSuccess();
			} else {
				this.async = async;
				returnFailure();
			}
			break;
		}
	}

}
