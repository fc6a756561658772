package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for Google Play services' GoogleAuthUtil (Google sign-in): no Google service is
 * reached. A token is issued for a Google account of the device (AccountManager, type
 * "com.google") and reads "token:" + account name + ":" + serial, so the server stand-in can tell
 * the account. The same token is given until clearToken forgets it; the next getToken then issues
 * one with a new serial. The scope is not used.
 */
public class GoogleAuthUtil {
	private static final String ACCOUNT_TYPE = "com.google";
	private static final Map<String, String> tokens = new HashMap<String, String>();
	private static int serial = 0;

	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		boolean found = false;
		for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
			found |= account.name.equals(accountName);
		}
		if (!found) {
			throw new GoogleAuthException("Unknown account: " + accountName);
		}
		String token = tokens.get(accountName);
		if (token == null) {
			serial++;
			token = "token:" + accountName + ":" + serial;
			tokens.put(accountName, token);
		}
		return token;
	}

	public static synchronized void clearToken(Context context, String token) {
		tokens.values().remove(token);
	}

}
