/*
 * Connects a GoogleApiClient with the Plus API and extra scopes, then fetches an OAuth access
 * token and hands it to the root context if that context implements OnGoogleConnectedListener. The
 * first successful connection only clears the default account and reconnects, so the token is
 * fetched on a later onConnected. mConnectionResult carries that state from one callback to the
 * next. A failure with a resolution is launched on the activity given to setActivity, and that
 * activity's result must be passed to handleActivityResult to reconnect.
 */
package com.cybenex.prace.api;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class GooglePlusService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {	
	
	private static final String ADD_ACTIVITY = "http://schemas.google.com/AddActivity";
	private static final String GTALK_SCOPE = "https://www.googleapis.com/auth/googletalk";
	private static final String EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
	private static final String[] VISIBLE_ACTIVITIES = { ADD_ACTIVITY }; 
	/**
	 * Request code for the resolution screen; the same code comes back with its result, so the
	 * caller can tell this request apart from others.
	 */
	public static final int REQUEST_CODE_RESOLVE_ERR = 9000;	
	
	@RootContext
	Context mContext;
	/**
	 * Activity used to launch resolutions; null until setActivity is called.
	 */
	Activity mActivity;
	
	private GoogleApiClient mApiClient;
	private ConnectionResult mConnectionResult;

	public interface OnGoogleConnectedListener {
		public void onGoogleConnected(String token);
		public void onGoogleConnectionFailed();
	}
	
	@AfterInject
	void init() {		
		mApiClient = new GoogleApiClient.Builder(mContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(new Scope(EMAIL_SCOPE))
				.addScope(new Scope(GTALK_SCOPE))
				.build();
	}
	
	public void connect() {
		// An already connected client is cleared of its account and dropped first, so each connect
		// starts a new account choice.
		if (mApiClient.isConnected()) {
			Log.i("Cybenex","connect: already connected");
			Plus.AccountApi.clearDefaultAccount(mApiClient);
			mApiClient.disconnect();
		}
		mApiClient.connect();
	}
	
	public boolean isConnected() {
		return mApiClient.isConnected();
	}

	public void disconnect() {
		mApiClient.disconnect();
	}
	
	@Override
	@Background	
	public void onConnected(Bundle bundle) {
		Log.d("Cybenex", "GooglePlusService: onConnected space=" + mConnectionResult);
		// Null means neither a failure nor the first reset has happened yet. The first success
		// clears the account and reconnects. A placeholder SUCCESS result marks the reset as done,
		// so the next onConnected fetches the token.
		if (mConnectionResult == null) {
			// First connection: reset the default account and reconnect
			Plus.AccountApi.clearDefaultAccount(mApiClient);
			mApiClient.disconnect();
			mConnectionResult = new ConnectionResult(ConnectionResult.SUCCESS, null);
			mApiClient.connect();
		} else {
			
			// Only a context that implements the listener gets the token; otherwise the connection
			// ends with no callback.
			if (mContext instanceof OnGoogleConnectedListener) {
				// One space-separated string after the oauth2: prefix, listing plus.login and the
				// email and talk scopes.
				String scopes = "oauth2:https://www.googleapis.com/auth/plus.login " + EMAIL_SCOPE + " " + GTALK_SCOPE;
				Log.d("Cybenex", "GooglePlusService: onConnected " + scopes);
				try {
					// The callback may pass a null bundle; a new one carries the visible-actions
					// extra.
					if (bundle == null) {
						bundle = new Bundle();
					}
					bundle.putString("request_visible_actions", ADD_ACTIVITY);
					// getToken blocks and must not run on the main thread, which the @Background
					// annotation ensures.
					String token = GoogleAuthUtil.getToken(mContext, 
							Plus.AccountApi.getAccountName(mApiClient), 
							scopes,bundle);
					((OnGoogleConnectedListener)mContext).onGoogleConnected(token);
				} catch (Exception e) {
					// Any failure here, including a need for user consent, ends in
					// onGoogleConnectionFailed.
					Log.e("Cybenex", "Exception during get google access token", e);
					((OnGoogleConnectedListener)mContext).onGoogleConnectionFailed();
				} 
			}
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("Cybenex", "GooglePlusService: onConnectionSuspended");
		// Only logs. The two known causes get their own line and any other cause gets none.
		switch (cause) {
		case CAUSE_NETWORK_LOST:
			Log.d("Cybenex", "GooglePlusService: onConnectionSuspended = CAUSE_NETWORK_LOST");
			break;
		case CAUSE_SERVICE_DISCONNECTED:
			Log.d("Cybenex", "GooglePlusService: onConnectionSuspended = CAUSE_SERVICE_DISCONNECTED");
			break;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("Cybenex", "GooglePlusService: onConnectionFailed " + result);
		// Without a resolution nothing is retried; the result is only stored.
		if (result.hasResolution()) {
			Log.d("Cybenex", "onConnectionFailed has resolution");
			try {
				result.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
			} catch (IntentSender.SendIntentException e) {
				Log.d("Cybenex", "onConnectionFailed intent exception");
				// If the resolution screen cannot be sent, it simply tries to connect again.
				mApiClient.connect();
			}
		}
		// Stored in every case, so after any failure the next onConnected fetches the token
		// instead of resetting the account.
		mConnectionResult = result;
	}

	/**
	 * Returns true and reconnects only for RESULT_OK; any other code, such as a cancel, leaves the
	 * client as it is and returns false.
	 */
	public boolean handleActivityResult(int responseCode) {
		boolean value = false;
		Log.d("Cybenex","handleActivityResult " + responseCode); 
		if (responseCode == Activity.RESULT_OK) {
			Log.d("Cybenex","handleActivityResult OK"); 
			value = true;
			mApiClient.connect();
		} 
		return value;
	}
	
	public void setActivity(Activity value) {
		mActivity  = value;
	}

	
}
