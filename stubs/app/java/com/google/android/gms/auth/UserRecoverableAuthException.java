package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Plain stand-in for Google Play services' UserRecoverableAuthException: a sign-in failure the user
 * can mend through the activity its intent starts. The GoogleAuthUtil stand-in never needs the
 * user's consent, so it does not throw this; the class is here for the app's handler.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}

}
