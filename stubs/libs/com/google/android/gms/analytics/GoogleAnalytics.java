// Stand-in for Google Play services' GoogleAnalytics (v4): makes Trackers and records, in memory
// and with no network, every hit they send and every activity start/stop reported. A test reads
// them with getHits() and getActivityReports() and empties them with clear().
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

	private static final List<Map<String, String>> sHits = new ArrayList<Map<String, String>>();
	private static final List<String> sActivityReports = new ArrayList<String>();

	private final Context mContext;

	private GoogleAnalytics(Context context) {
		mContext = context;
	}

	/** The recorded state is shared by all instances, so no context outlives a test. */
	public static GoogleAnalytics getInstance(Context context) {
		// A new object on each call, unlike the library's singleton; only the static records are
		// shared.
		return new GoogleAnalytics(context);
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/** A tracker configured by an XML resource; its tracking id is the "ga_trackingId" string, if any. */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		XmlResourceParser parser = mContext.getResources().getXml(configResId);
		try {
			// Only the tracking id is read from the configuration, so settings such as automatic
			// activity tracking have no effect here.
			for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlResourceParser.START_TAG && "string".equals(parser.getName())
						&& "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
					trackingId = parser.nextText();
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad tracker configuration " + configResId, e);
		} finally {
			parser.close();
		}
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity) {
		synchronized (sHits) {
			sActivityReports.add("start " + activity.getClass().getName());
		}
	}

	public void reportActivityStop(Activity activity) {
		synchronized (sHits) {
			sActivityReports.add("stop " + activity.getClass().getName());
		}
	}

	static void record(Map<String, String> hit) {
		synchronized (sHits) {
			sHits.add(hit);
		}
	}

	/** Every hit sent so far, oldest first: "&t" is "appview" or "event". */
	public static List<Map<String, String>> getHits() {
		synchronized (sHits) {
			return new ArrayList<Map<String, String>>(sHits);
		}
	}

	/** "start <activity class>" and "stop <activity class>", oldest first. */
	public static List<String> getActivityReports() {
		synchronized (sHits) {
			return new ArrayList<String>(sActivityReports);
		}
	}

	public static void clear() {
		synchronized (sHits) {
			sHits.clear();
			sActivityReports.clear();
		}
	}
}
