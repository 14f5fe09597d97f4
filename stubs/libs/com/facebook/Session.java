// Stand-in for the Facebook SDK 3.x Session: a plain sign-in against the Facebook account that a
// test or the start program put on the "device" with setDeviceAccessToken. Opening moves the
// session CREATED -> OPENING -> OPENED with that account's access token, or to CLOSED_LOGIN_FAILED
// when no account is signed in (as a cancelled login would). As in the SDK, status callbacks are
// posted to the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static volatile String sDeviceAccessToken;
	private static volatile Session sActiveSession;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> mCallbacks = new CopyOnWriteArrayList<StatusCallback>();
	private volatile SessionState mState = SessionState.CREATED;
	private volatile String mAccessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** Signs the "device" in to a Facebook account whose access token is token; null signs it out. */
	public static void setDeviceAccessToken(String token) {
		sDeviceAccessToken = token;
	}

	/**
	 * The context is ignored, so a new session always starts CREATED, never with a cached token as
	 * in the SDK.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public static Session openActiveSession(Activity activity, android.support.v4.app.Fragment fragment,
			boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		// Since a new session is never CREATED_TOKEN_LOADED here, a call with allowLoginUI false
		// always returns null and opens nothing.
		if (!allowLoginUI && session.getState() != SessionState.CREATED_TOKEN_LOADED) {
			return null;
		}
		setActiveSession(session);
		session.open(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * The requested permissions are neither checked nor granted here, and the session opens with
	 * the device token just as a read session would.
	 */
	public void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(OpenRequest request) {
		if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
		}
		if (request.mCallback != null) {
			mCallbacks.add(request.mCallback);
		}
		setState(SessionState.OPENING, null);
		// The login the SDK would show: it reports the device's account, or fails as cancelled.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mState != SessionState.OPENING) {
					return;
				}
				String token = sDeviceAccessToken;
				if (token != null) {
					mAccessToken = token;
					setState(SessionState.OPENED, null);
				} else {
					setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
				}
			}
		});
	}

	/** No login activity is started by this stand-in, so there is no result to consume. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		mAccessToken = null;
		if (mState.isOpened()) {
			setState(SessionState.CLOSED, null);
		} else if (!mState.isClosed()) {
			setState(SessionState.CLOSED_LOGIN_FAILED, null);
		}
	}

	private void setState(final SessionState state, final Exception exception) {
		mState = state;
		for (final StatusCallback callback : mCallbacks) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, state, exception);
				}
			});
		}
	}

	public static final class Builder {
		private final Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Session build() {
			return new Session(mContext);
		}
	}

	public static class OpenRequest {
		List<String> mPermissions = new ArrayList<String>();
		StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = new ArrayList<String>(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}
}
