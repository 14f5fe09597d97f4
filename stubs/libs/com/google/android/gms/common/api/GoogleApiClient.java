// Stand-in for Google Play services' GoogleApiClient: connect() connects when a Google account is
// on the "device" (GoogleAuthUtil.setDeviceAccount) and calls onConnected, else calls
// onConnectionFailed with SIGN_IN_REQUIRED and no resolution. As in Play services, the callbacks
// are posted to the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		int CAUSE_SERVICE_DISCONNECTED = 1;
		int CAUSE_NETWORK_LOST = 2;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<ConnectionCallbacks> mConnectionCallbacks;
	private final List<OnConnectionFailedListener> mFailedListeners;
	private volatile boolean mConnected;
	private volatile boolean mConnecting;
	/** Bumped by disconnect so that a connect still in flight is dropped. */
	private volatile int mGeneration;

	private GoogleApiClient(Builder builder) {
		mConnectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.mConnectionCallbacks);
		mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
	}

	public boolean isConnected() {
		return mConnected;
	}

	public synchronized void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		mConnecting = true;
		final int generation = mGeneration;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (GoogleApiClient.this) {
					if (generation != mGeneration) {
						return;
					}
					mConnecting = false;
					mConnected = GoogleAuthUtil.getDeviceAccountName() != null;
				}
				if (mConnected) {
					for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
						callbacks.onConnected(null);
					}
				} else {
					ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
					for (OnConnectionFailedListener listener : mFailedListeners) {
						listener.onConnectionFailed(result);
					}
				}
			}
		});
	}

	public synchronized void disconnect() {
		mGeneration++;
		mConnecting = false;
		mConnected = false;
	}

	public static final class Builder {
		private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mConnectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		/**
		 * Ignored: the client connects the same way whatever APIs and scopes are added, and build
		 * does not require an API as the library does.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
