/*
 * Robolectric tests of push registration through GCMRegistrar. Sign-in queues a registration
 * intent, which runGcmIntents runs and which must be recorded for Ann on the backend. A simulated
 * RECEIVE intent must post a notification whose intent opens StartActivity_ with the
 * show-notification action and the sender's id. Disconnecting must unregister on the backend, and
 * a registration answered with 404 must not be marked as registered on the server.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cybenex.prace.api.LoginTokenService_;
import com.cybenex.standin.Account;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

/** J22: the device registers for push after sign-in and unregisters at logout; a push makes a notification that opens the start. */
public class EnginePushTest extends AppTestCase {

	@Test
	public void signInRegistersAndAPushNotificationOpensTheStart() {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		Account bob = backend.createAccount("bob@mail.example", "secret2", "Bob", "Ray", "bobray");
		signIn(ann);
		// runGcmIntents returns how many queued intents it ran: here the one registration.
		assertEquals(1, runGcmIntents());
		assertEquals(GCMRegistrar.getRegistrationId(app), backend.registrationsOf(ann).get(0).registrationId());
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// Plays a push from GCM. The sender's cybenex id rides in the intent, so the notification
		// can carry it to StartActivity_.
		runGcmIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Bob asks to be your contact")
				.putExtra(Notifications.CYBENEXID, bob.getCybenexId()));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(StartActivity_.class.getName(), opens.getComponent().getClassName());
		assertEquals(GCMIntentService.SHOW_NOTIFICATION_ACTION, opens.getAction());
		assertEquals(bob.getCybenexId(), opens.getStringExtra(Notifications.CYBENEXID));

		// Logging out queues the unregistration, which removes Ann's registration on the backend
		// and clears the on-server flag.
		LoginTokenService_.getInstance_(app).disconnect();
		assertEquals(1, runGcmIntents());
		assertTrue(backend.registrationsOf(ann).isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void aRegistrationAnsweredWithAnErrorStatusIsNotMarkedDone() {
		Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		// The backend has no /gone/mobile/register: it answers 404 Not found.
		System.setProperty("cybenex.apiUrl", backend.url() + "/gone");
		signIn(ann);
		assertEquals(1, runGcmIntents());
		assertTrue(backend.registrationsOf(ann).isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}
}
