// Stand-in for Google Play services' GoogleAuthUtil, and the "device" Google account: a test or
// the start program signs the device in with setDeviceAccount(name, token) (null name signs it
// out); getToken returns that account's token, the one the backend stand-in recognises.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

	private static volatile String sAccountName;
	private static volatile String sAccountToken;

	private GoogleAuthUtil() {
	}

	public static synchronized void setDeviceAccount(String name, String token) {
		sAccountName = name;
		sAccountToken = name == null ? null : token;
	}

	/** The name of the Google account on the device, or null when there is none. */
	public static String getDeviceAccountName() {
		return sAccountName;
	}

	/**
	 * Scope and extras are ignored, and unlike the library, calling this on the main thread does
	 * not throw.
	 */
	public static synchronized String getToken(Context context, String accountName, String scope, Bundle extras)
			throws IOException {
		if (accountName == null || !accountName.equals(sAccountName)) {
			throw new IOException("Unknown account: " + accountName);
		}
		return sAccountToken;
	}
}
