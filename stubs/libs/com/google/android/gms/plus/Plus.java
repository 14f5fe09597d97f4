// Stand-in for Google Play services' Plus: the API and scope constants and the AccountApi, which
// reports the Google account the client connected with (the one on the "device").
package com.google.android.gms.plus;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Account AccountApi = new Account();

	private Plus() {
	}

	public static final class Account {

		private Account() {
		}

		/**
		 * The device has a single account, which the next connect picks again; nothing else is
		 * remembered.
		 */
		public void clearDefaultAccount(GoogleApiClient client) {
			checkConnected(client);
		}

		public String getAccountName(GoogleApiClient client) {
			checkConnected(client);
			return GoogleAuthUtil.getDeviceAccountName();
		}

		private static void checkConnected(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient must be connected.");
			}
		}
	}
}
