/*
 * Builds and removes one ongoing notification under a fixed id. Both methods use the same id, so
 * showing again replaces the notification and hiding removes exactly that one.
 */
package com.cybenex.prace.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.cybenex.prace.R;

/**
 * The ongoing notification shown while a call is running.
 */
public final class NotificationHelper {

	/** Apart from the ids 0 and up used by the chat, missed-call and push notifications. */
	private static final int CALL_NOTIFICATION_ID = 1000;

	private NotificationHelper() {
	}

	/**
	 * Shows the call notification. Tapping it brings the calling activity (context, when it is
	 * one) back to the front.
	 */
	public static void showCallNotification(Context context) {
		// When the context is not an Activity, the Intent names no activity.
		Intent intent = context instanceof Activity ? new Intent(context, context.getClass()) : new Intent();
		// An existing instance of the activity is brought forward instead of a new one being
		// started.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The notification id doubles as the request code. FLAG_UPDATE_CURRENT makes a repeated
		// show update the existing PendingIntent instead of keeping the old one.
		PendingIntent pIntent = PendingIntent.getActivity(context, CALL_NOTIFICATION_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Ongoing: the user cannot swipe it away, so it stays until hideCallNotification cancels
		// it.
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notif)
				.setContentTitle(context.getString(R.string.app_name))
				.setOngoing(true)
				.setContentIntent(pIntent)
				.getNotification();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.notify(CALL_NOTIFICATION_ID, notification);
		}
	}

	public static void hideCallNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(CALL_NOTIFICATION_ID);
		}
	}
}
