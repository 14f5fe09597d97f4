// Stand-in for the Facebook SDK 3.x AppEventsLogger: events are recorded in memory, not sent.
// Each logged event is a Bundle of its parameters plus its name under "_eventName"; a test reads
// them with getLoggedEvents() and empties the record with clearLoggedEvents().
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

	public static final String EVENT_NAME_KEY = "_eventName";

	private static final List<Bundle> sEvents = new ArrayList<Bundle>();

	private AppEventsLogger() {
	}

	/**
	 * The context is ignored here, while the SDK reads the application id from it.
	 */
	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	public void logEvent(String eventName, Bundle parameters) {
		Bundle event = parameters == null ? new Bundle() : new Bundle(parameters);
		event.putString(EVENT_NAME_KEY, eventName);
		synchronized (sEvents) {
			sEvents.add(event);
		}
	}

	public static List<Bundle> getLoggedEvents() {
		synchronized (sEvents) {
			return new ArrayList<Bundle>(sEvents);
		}
	}

	public static void clearLoggedEvents() {
		synchronized (sEvents) {
			sEvents.clear();
		}
	}
}
