/*
 * Builds the one RestClientWrapper instance by hand. getInstance_ creates it on the first call
 * from the application context, and init_ fills the injected fields and then runs init so the
 * fallbacks exist.
 */
package com.cybenex.prace.api;

import android.content.Context;
import android.net.ConnectivityManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RestClientWrapper_ extends RestClientWrapper {
	private Context context_;
	private static RestClientWrapper_ instance_;

	private RestClientWrapper_(Context context) {
		context_ = context;
	}

	public static RestClientWrapper_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
					.replaceNotifier(null);
			instance_ = new RestClientWrapper_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		connectivityManager = (ConnectivityManager) context_
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mRestClient = new RestClient_();
		context = context_;
		// init runs last, after connectivityManager and mRestClient are set.
		init();
	}
}
