/*
 * Authenticator for the app's accounts whose only working operation is adding one. addAccount does
 * not create the account itself. It returns an intent for LoginActivity_ carrying the requested
 * token type and the AccountAuthenticatorResponse, and AccountManager starts that screen. The
 * other operations return null, a false feature answer, or an exception.
 */
package com.cybenex.prace.manager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cybenex.prace.LoginActivity_;

/**
 * The authenticator of the "com.cybenex" accounts (AuthentificationService). Adding an account
 * opens the login screen, which creates the account once the user is signed in.
 */
public class AccountAuthentificator extends AbstractAccountAuthenticator {

	/** The auth token type, also the extra under which LoginActivity reads it. */
	public static final String AUTHTOKEN_TYPE = "com.cybenex";

	private final Context mContext;

	public AccountAuthentificator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Log.d("Cybenex", "AccountAuthentificator: addAccount " + accountType);
		Intent intent = new Intent(mContext, LoginActivity_.class);
		intent.putExtra(AUTHTOKEN_TYPE, authTokenType);
		// Passing the response on lets the login screen report its result back to the
		// AccountManager caller.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		// Returning KEY_INTENT makes AccountManager start that screen instead of treating the call
		// as finished.
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Editing properties is not offered; every call ends in this exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// Every feature query answers false, so a caller requiring any feature finds no match.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
