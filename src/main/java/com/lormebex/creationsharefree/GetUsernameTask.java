/*
 * Fetches an auth token for one account and scope with GoogleAuthUtil on a background thread, and
 * reports back to MainActivity on the main thread. It calls tokenReceived with the token on
 * success and getTokenFailed with a status code otherwise. When clearToken is set, the caller's
 * current token is cleared first so that a new one is issued. The status field carries the outcome
 * from doInBackground and fetchToken to onPostExecute.
 */
package com.lormebex.creationsharefree;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class GetUsernameTask extends AsyncTask<Void, Void, Void>{
	private MainActivity mainActivity;
	private String mScope;
	private String mEmail;
	private String token;
	private String currentToken;
	private boolean clearToken;
	
	private final String TAG = "CREATION SHARE";
	/**
	 * Starts at 0 and remains 0 after a user-recoverable exception, so getTokenFailed(0) is called
	 * in that case.
	 */
	private int status = 0;
	public static final int STATUS_ERROR = -2;
	public static final int STATUS_IO_ERROR = -1;
	public static final int STATUS_GOOD = 1;
	
	public GetUsernameTask(MainActivity activity, String name, String scope, boolean clearToken, String currentToken) {
	    this.mainActivity = activity;
	    this.mScope = scope;
	    this.mEmail = name;
	    this.clearToken = clearToken;
	    this.currentToken = currentToken;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String fetchedToken = fetchToken();
			
			// A null result means fetchToken handled an exception, and status has already been set
			// or left at 0.
			if (fetchedToken != null) {
				status = STATUS_GOOD;
				token = fetchedToken;
			}
		} catch (IOException e) {
			// The fetchToken() method handles Google-specific exceptions,
			// so this indicates something went wrong at a higher level.
			Log.e(TAG, e.getMessage());
			status = STATUS_IO_ERROR;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void params) {
		if(status == STATUS_GOOD) {
			mainActivity.tokenReceived(token);
		} else {
			// status here is STATUS_ERROR, STATUS_IO_ERROR or 0.
			mainActivity.getTokenFailed(status);
		}
	}
	
	protected String fetchToken() throws IOException {
		try {
			if(clearToken) {
				// "clear" the current token so a new one can be fetched
				GoogleAuthUtil.clearToken(mainActivity, currentToken);
			}
			
			// getToken blocks while it contacts the auth service, which is why it is called from
			// doInBackground.
			return GoogleAuthUtil.getToken(mainActivity, mEmail, mScope);
		} catch (UserRecoverableAuthException userRecoverableException) {
			// the activity has to show the user some UI to recover
			mainActivity.handleException(userRecoverableException);
		} catch (GoogleAuthException fatalException) {
			Log.e(TAG, fatalException.getMessage());
			status = STATUS_ERROR;
		}
		
		return null;
	}
}
