// Stand-in for the GCM helper's GCMBaseIntentService: an IntentService that dispatches GCM intents
// to the app's callbacks. REGISTRATION with "registration_id" -> onRegistered, with
// "unregistered" -> onUnregistered (with the dropped id), with "error" -> onRecoverableError for
// SERVICE_NOT_AVAILABLE (no retry is scheduled) else onError; RECEIVE -> onMessage, or
// onDeletedMessages when "message_type" is "deleted_messages" ("total_deleted" messages).
// onHandleIntent is public so that a test can deliver a push message to a created service.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

	private static final String TAG = "GCMBaseIntentService";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length == 0 ? "" : senderIds[0]));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public final void onHandleIntent(Intent intent) {
		// No wake lock is released here, while the library's service releases the one its receiver
		// took.
		Context context = getApplicationContext();
		String action = intent == null ? null : intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra("error");
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				String oldId = GCMRegistrar.clearRegistrationId(context);
				onUnregistered(context, oldId.length() > 0 ? oldId : unregistered);
			} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// The returned value is ignored, so no retry follows, unlike the library, which
				// retries with backoff when it is true.
				onRecoverableError(context, error);
			} else {
				onError(context, error);
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				try {
					onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
				} catch (NumberFormatException e) {
					Log.e(TAG, "GCM returned invalid number of deleted messages: " + total);
				}
			} else {
				onMessage(context, intent);
			}
		} else {
			Log.w(TAG, "Ignoring intent " + intent);
		}
	}
}
