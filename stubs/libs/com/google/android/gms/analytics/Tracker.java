// Stand-in for Google Play services' analytics Tracker: send() records the hit, with the tracker's
// tracking id ("&tid") and current screen name ("&cd"), in GoogleAnalytics' in-memory list.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String mTrackingId;
	private volatile String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&tid", mTrackingId);
		hit.put("&cd", mScreenName);
		hit.putAll(params);
		GoogleAnalytics.record(hit);
	}
}
