/*
 * Robolectric tests of the friend-request screen, Notifications_, which is opened with the
 * sender's cybenex id as an extra. Bob's request to Ann is stored before each test. Accept must
 * make them contacts on the backend and clear the pending request. Reject must leave them apart,
 * and a sender the app does not know shows the unknown-user label. Every outcome starts
 * MenuActivity_ and finishes the screen.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cybenex.engine.Peer;
import com.cybenex.standin.Account;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J11: a friend request, opened by the sender's id, is accepted (both become contacts) or rejected; either goes back to the menu. */
public class ContactRequestTest extends AppTestCase {

	private Account ann, bob;

	@Before
	public void request() {
		ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		bob = backend.createAccount("bob@mail.example", "secret2", "Bob", "Ray", "bobray");
		// Bob's request to Ann exists before each test, so every test opens a pending request.
		backend.sendFriendRequest(bob.getJid(), ann.getJid(), "hello");
	}

	private Notifications_ open() {
		// The screen is keyed by the sender's cybenex id, not by JID, and the wait is for the
		// sender's name to be loaded and shown.
		Intent intent = new Intent(app, Notifications_.class).putExtra(Notifications.CYBENEXID, bob.getCybenexId());
		Notifications_ screen = Robolectric.buildActivity(Notifications_.class, intent).setup().get();
		await("the sender shown", () -> "Bob Ray".equals(((TextView) screen.findViewById(R.id.contactName)).getText().toString()));
		return screen;
	}

	private static void backToTheMenu(Notifications_ screen) {
		// getNextStartedActivity consumes the started intent, so this check can run only once per
		// screen.
		assertEquals(MenuActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void acceptMakesThemContacts() throws Exception {
		// Only the accept test starts the call service and waits for the engine, since accepting
		// also goes through XMPP.
		startCallService();
		signIn(ann);
		await("engine connected", () -> Peer.connectedJid() != null);
		Notifications_ screen = open();
		screenshot(screen, "friend-request");
		screen.findViewById(R.id.accept).performClick();
		backToTheMenu(screen);
		await("contacts on the backend", () -> backend.areContacts(ann, bob));
		assertTrue(backend.pendingRequestsTo(ann.getJid()).isEmpty());
	}

	/** A request that came after the contacts were loaded: the sender is unknown to the app; accept still goes back. */
	@Test
	public void acceptFromAnUnknownSenderGoesBackToTheMenu() {
		signIn(ann);
		// Carl is created after the sign-in, so the contacts the app loaded lack him and the
		// screen falls back to the unknown-user string.
		Account carl = backend.createAccount("carl@mail.example", "secret3", "Carl", "Day", "carlday");
		backend.sendFriendRequest(carl.getJid(), ann.getJid(), "hi");
		Intent intent = new Intent(app, Notifications_.class).putExtra(Notifications.CYBENEXID, carl.getCybenexId());
		Notifications_ screen = Robolectric.buildActivity(Notifications_.class, intent).setup().get();
		String unknown = screen.getString(R.string.call_incoming_unknown_user);
		await("unknown sender", () -> unknown.equals(((TextView) screen.findViewById(R.id.contactName)).getText().toString()));
		screen.findViewById(R.id.accept).performClick();
		backToTheMenu(screen);
	}

	@Test
	public void rejectGoesBackToTheMenu() {
		signIn(ann);
		Notifications_ screen = open();
		screen.findViewById(R.id.reject).performClick();
		backToTheMenu(screen);
		// Rejecting must not make them contacts.
		assertFalse(backend.areContacts(ann, bob));
	}
}
