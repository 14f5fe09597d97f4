/*
 * Forwards each broadcast it receives to a single listener callback and passes no network details
 * along.
 */
package com.cybenex.prace.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Passes every connectivity broadcast it is registered for (ConnectivityManager.CONNECTIVITY_ACTION)
 * on to its listener, which checks the network state itself.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

	public interface ConnectivityChangeListener {
		void onConnectivityChange();
	}

	private final ConnectivityChangeListener listener;

	public NetworkConnectivityReceiver(ConnectivityChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Cybenex", "Connectivity change");
		// Without a listener, the broadcast is only logged.
		if (listener != null) {
			listener.onConnectivityChange();
		}
	}
}
