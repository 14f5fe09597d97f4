/*
 * Base for the call tests: before each test it creates Ann and Bob as contacts on the backend,
 * sets Bob available on Peer, starts the call service and signs Ann in. It then waits until the
 * app's contact manager lists Bob as available, so every subclass starts with the roster and
 * presence already loaded.
 */
package com.cybenex.prace;

import com.cybenex.engine.Peer;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.model.Contact;
import com.cybenex.rtcclient.Presence;
import com.cybenex.standin.Account;

import org.junit.Before;

/** Ann signed in, the call service connected to the engine stand-in; Bob, her contact, plays the far side (Peer). */
public abstract class CallsTestCase extends AppTestCase {

	/**
	 * Fresh accounts are created before every test, so no state is carried from one test to the
	 * next.
	 */
	protected Account ann, bob;

	@Before
	public void signInWithTheCallService() {
		ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		bob = backend.createAccount("bob@mail.example", "secret2", "Bob", "Ray", "bobray");
		backend.makeContacts(ann, bob);
		Peer.setPresence(bob.getJid(), Presence.AVAILABLE);
		startCallService();
		signIn(ann);
		// bobContact() is null until the contacts are loaded, hence the null check before the
		// presence is read.
		await("bob available through the call service",
				() -> bobContact() != null && bobContact().getPresence() == Presence.AVAILABLE);
	}

	/** Bob as the app lists him (what HomeFragment hands to the chat). */
	protected Contact bobContact() {
		// Looks Bob up by JID in the app's contact manager and returns null while he is not known
		// there.
		return CybenexManager.getInstance().getContactByJid(bob.getJid());
	}
}
