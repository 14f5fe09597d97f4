/*
 * Robolectric tests of an incoming call from Bob: Peer rings, the call service starts
 * IncomingCall_ and loops a ringtone, and the test builds that screen from the started intent. The
 * ringtone player and the screen's private Timer are read by reflection to check the service's
 * sound and the screen's 30 s timeout. One test accepts and follows into VideoCall_. Another
 * leaves with Back or has Bob end the call. The third declines, then lets a ring go unanswered
 * until the missed-call notification appears and both unanswered calls are in Ann's history.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.cybenex.engine.Peer;
import com.cybenex.prace.service.CallService;
import com.cybenex.rtcclient.state.CallState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J20: a ring from Bob opens the incoming call screen; accepted, declined, or left unanswered (missed-call notification). */
public class CallsIncomingCallTest extends CallsTestCase {

	/** Bob rings (the ringtone playable, the ring volume up); returns the screen the call service opened. */
	private IncomingCall_ bobRings() {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://com.cybenex.prace/raw/incoming_call")),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Peer.ring must succeed, since a ring that did not start would leave the wait for a
		// started activity to time out.
		assertTrue(Peer.ring(bob.getJid()));
		Intent[] started = new Intent[1];
		// The one-element array carries the intent out of the lambda, which cannot assign a local
		// variable.
		await("the incoming call screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(IncomingCall_.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(IncomingCall_.class, started[0]).setup().get();
	}

	private MediaPlayer ringtone() {
		// mMediaPlayer is the call service's ringtone player, read by reflection.
		return ReflectionHelpers.getField((CallService) callService, "mMediaPlayer");
	}

	/** Whether the screen's 30 s timeout was cancelled: a cancelled Timer takes no more tasks. */
	private static boolean timeoutCancelled(IncomingCall screen) {
		// Probes by scheduling a task 60 s out. A live Timer accepts it and is then cancelled
		// here, so false is returned but the timer is left cancelled and a second probe would
		// report true. A Timer that was already cancelled throws IllegalStateException, which
		// means true.
		Timer timer = ReflectionHelpers.getField(screen, "mTimer");
		try {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 60000);
			timer.cancel();
			return false;
		} catch (IllegalStateException cancelled) {
			return true;
		}
	}

	@Test
	public void aRingShowsTheCallerAndAcceptingEstablishesTheCall() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer created from here on: the ringtone plus one for each message
		// sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		IncomingCall_ incoming = bobRings();
		assertEquals("Bob Ray", incoming.contactName.getText().toString());
		assertEquals("Bob Ray is calling you", incoming.incomingMessage.getText().toString());
		MediaPlayer ringtone = ringtone();
		assertTrue(ringtone.isPlaying() && ringtone.isLooping());
		// Waits for the loaded picture of Bob, a bitmap 128 pixels wide, to replace the
		// placeholder.
		await("bob's picture", () -> incoming.contactPicture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) incoming.contactPicture.getDrawable()).getBitmap().getWidth() == 128);
		screenshot(incoming, "incomingcall");
		// Bob's messages while it rings have their own sound.
		Peer.sendMessage(bob.getJid(), "Pick up");
		Peer.sendMessage(bob.getJid(), "Please");
		// Idling delivers both messages. Their sounds use other players, so the ringtone keeps
		// playing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ringtone.isPlaying());

		incoming.findViewById(R.id.incoming_call_accept_B).performClick();
		// Accept finishes the ring screen and starts VideoCall_, which the test then builds from
		// that same intent.
		assertTrue(incoming.isFinishing());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoCall_.class.getName(), started.getComponent().getClassName());
		VideoCall_ call = Robolectric.buildActivity(VideoCall_.class, started).setup().get();
		await("the call established", () -> call.status_layout.getVisibility() == View.GONE);
		assertEquals(CallState.INCALL, Peer.callState());
		assertEquals(bob.getJid(), Peer.callJid());
		assertFalse(ringtone.isPlaying());
		// Every sound's player is released once done with, all but the last message's.
		assertEquals(3, players.size());
		for (MediaPlayer player : players.subList(0, 2))
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void aRingLeftWithBackOrEndedByTheCallerStopsTheScreensTimeout() {
		IncomingCall_ left = bobRings();
		// Back declines the call: the state becomes CLOSED and the screen's Timer must already be
		// cancelled.
		left.onBackPressed();
		assertTrue(left.isFinishing());
		await("the call declined", () -> Peer.callState() == CallState.CLOSED);
		assertTrue(timeoutCancelled(left));

		IncomingCall_ ended = bobRings();
		// Bob ending the call closes the screen on his side, which must cancel the timeout as
		// well.
		Peer.end();
		await("the screen closed", ended::isFinishing);
		assertTrue(timeoutCancelled(ended));
	}

	@Test
	public void aDeclinedRingEndsTheCallAnUnansweredOneLeavesAMissedCallNotification() throws Exception {
		IncomingCall_ declined = bobRings();
		declined.findViewById(R.id.incoming_call_reject_B).performClick();
		assertTrue(declined.isFinishing());
		await("the call declined", () -> Peer.callState() == CallState.CLOSED);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A declined call leaves no notification at all.
		assertEquals(0, shadowOf(manager).size());

		IncomingCall_ unanswered = bobRings();
		MediaPlayer ringtone = ringtone();
		// Advances Robolectric's clock by 30 s, when the service stops the ringtone by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse("the service stops ringing after 30 s", ringtone.isPlaying());
		// The screen's own 30 s timeout is a java.util.Timer task, on real time out of Robolectric's
		// clock: the same task runs now, on a thread of its own as on the Timer's.
		TimerTask timeout = (TimerTask) ReflectionHelpers.callConstructor(Class.forName(IncomingCall.class.getName() + "$1"),
				ClassParameter.from(IncomingCall.class, unanswered));
		Thread timer = new Thread(timeout);
		timer.start();
		timer.join();
		await("the call declined", () -> Peer.callState() == CallState.CLOSED && unanswered.isFinishing());
		Notification missed = shadowOf(manager).getNotification(0);
		assertEquals("Bob Ray", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.call_missing_notif), missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(StartActivity_.class.getName(), shadowOf(missed.contentIntent).getSavedIntent().getComponent().getClassName());
		// Two unanswered entries: the declined call and the one left to time out.
		assertEquals(2, backend.callHistory(ann).stream().filter(c -> !c.answered()).count());
	}
}
