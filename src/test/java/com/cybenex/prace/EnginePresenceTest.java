/*
 * Robolectric tests of the call service's XMPP connection. Signing in makes the service get Ann's
 * XMPP password and log in to Peer, and the presence Peer reports for roster entries then shows on
 * the app's contacts. Closing the socket must turn Bob offline until the service reconnects after
 * Robolectric's clock is advanced. After the password is renewed on the backend, the refused login
 * must leave the service unconnected and Bob offline.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cybenex.engine.Peer;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.rtcclient.Presence;
import com.cybenex.standin.Account;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

/** J21: after sign-in the call service exchanges the XMPP password, connects, and the roster's presence shows on the contacts. */
public class EnginePresenceTest extends AppTestCase {

	private Account ann, bob;

	@Before
	public void connect() {
		ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		bob = backend.createAccount("bob@mail.example", "secret2", "Bob", "Ray", "bobray");
		backend.makeContacts(ann, bob);
		Peer.setPresence(bob.getJid(), Presence.AWAY);
		startCallService();
		signIn(ann);
		// The before-method itself waits for Bob's AWAY presence, so both tests start connected
		// with the roster loaded.
		await("bob away on the contact list", () -> presenceOfBob() == Presence.AWAY);
	}

	private Presence presenceOfBob() {
		return CybenexManager.getInstance().getContactByJid(bob.getJid()).getPresence();
	}

	@Test
	public void presenceReachesTheContactsAndComesBackAfterASocketClose() {
		// The service holds the very password the backend issued to Ann.
		assertEquals(ann.getXmppPassword(), callService.password);
		assertEquals(ann.getJid(), Peer.connectedJid());
		// The guest is not in Ann's roster, yet once his presence arrives the app fetches his info
		// and lists him with that presence.
		Account guest = backend.createAnonymous("Gus", "Guest");
		Peer.setPresence(guest.getJid(), Presence.AVAILABLE);
		Peer.setPresence(bob.getJid(), Presence.AVAILABLE);
		await("bob available", () -> presenceOfBob() == Presence.AVAILABLE);
		await("the anonymous caller's info", () -> CybenexManager.getInstance().getContactByJid(guest.getJid()) != null);
		assertEquals(Presence.AVAILABLE, CybenexManager.getInstance().getContactByJid(guest.getJid()).getPresence());

		Peer.closeSocket();
		await("bob offline", () -> presenceOfBob() == Presence.OFFLINE);
		// Five seconds on Robolectric's clock let the service's reconnect run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await("bob available after the reconnect", () -> presenceOfBob() == Presence.AVAILABLE);
	}

	@Test
	public void aPasswordNoLongerIssuedDoesNotConnect() {
		// Renewing leaves the service with a password the backend no longer issues. The reconnect
		// after the socket close is refused exactly once, and idle() then settles the service's
		// reaction.
		backend.renewXmppPassword(ann);
		Peer.closeSocket();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await("the login refused", () -> Peer.refusedLogins() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Peer.connectedJid());
		assertEquals(Presence.OFFLINE, presenceOfBob());
	}
}
