// Stand-in for the GCM helper's GCMRegistrar: the device always supports GCM. register() makes a
// registration id, keeps it in shared preferences and hands it to the app's GCMIntentService
// (startService with action com.google.android.c2dm.intent.REGISTRATION and extra
// "registration_id"); unregister() clears it and sends the same action with extra "unregistered"
// holding the dropped id. The registered-on-server flag is kept in the same preferences.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Empty in this stub, while the library throws when the device lacks GCM support;
	 * checkManifest likewise never throws here.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		// The id is made locally and stored before the app's service is started, while the library
		// asks the GCM service and learns the id only from its broadcast.
		String registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		setRegistrationId(context, registrationId);
		context.startService(serviceIntent(context).putExtra(EXTRA_REGISTRATION_ID, registrationId));
	}

	public static void unregister(Context context) {
		String oldId = clearRegistrationId(context);
		context.startService(serviceIntent(context).putExtra(EXTRA_UNREGISTERED, oldId));
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	/** Clears the kept id and returns it ("" when there was none). */
	static String clearRegistrationId(Context context) {
		String oldId = getRegistrationId(context);
		setRegistrationId(context, "");
		return oldId;
	}

	private static Intent serviceIntent(Context context) {
		return new Intent(ACTION_REGISTRATION)
				.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService"));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
