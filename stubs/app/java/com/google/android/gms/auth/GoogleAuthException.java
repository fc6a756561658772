package com.google.android.gms.auth;

/**
 * Plain stand-in for Google Play services' GoogleAuthException (sign-in fails for good): see
 * GoogleAuthUtil.
 */
public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}

}
