/*
 * Checks that the menu writes the signed-in user's backend contacts to the contacts provider
 * exactly once, under a device account of the app's type. The test installs PhoneBook under the
 * contacts authority, links three backend accounts, starts the call service and signs in. It then
 * opens the menu before the device account exists and adds the account afterwards. written() reads
 * the identity rows back. The second half clears the contacts manager's singleton so a fresh menu
 * behaves like a new process, changes a contact's presence, and expects the same rows.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Identity;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.cybenex.engine.Peer;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.manager.CybenexContactsManager_;
import com.cybenex.rtcclient.Presence;
import com.cybenex.standin.PhoneBook;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** J23: the menu writes the contacts to the phone book once, under the com.cybenex account. */
public class MenuPhoneBookTest extends AppTestCase {

	/** Each identity row as "account name/type cybenexId". */
	private List<String> written() {
		List<String> rows = new ArrayList<>();
		// Try-with-resources closes this cursor, so it never adds to the open-cursor count that
		// the test waits on.
		try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI,
				new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, Identity.IDENTITY },
				Data.MIMETYPE + "=?", new String[] { Identity.CONTENT_ITEM_TYPE }, Identity.IDENTITY)) {
			while (c.moveToNext())
				rows.add(c.getString(0) + "/" + c.getString(1) + " " + c.getString(2));
		}
		return rows;
	}

	@Test
	public void contactsAreWrittenOnceUnderTheAccountCreated() {
		PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		com.cybenex.standin.Account ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		com.cybenex.standin.Account bob = backend.createAccount("bob@mail.example", "secret2", "Bob", "Ray", "bobray");
		com.cybenex.standin.Account cid = backend.createAccount("cid@mail.example", "secret3", "Cid", "Moe", "cidmoe");
		backend.makeContacts(ann, bob);
		backend.makeContacts(ann, cid);
		AccountManager accounts = AccountManager.get(app);
		shadowOf(accounts).addAuthenticator("com.cybenex");
		startCallService();
		signIn(ann);
		settle();

		// No account yet: the menu asks for one; the authenticator (J6) adds it under the email.
		Robolectric.buildActivity(MenuActivity_.class).setup();
		shadowOf(accounts).addAccount(new Account("ann@mail.example", "com.cybenex"));
		List<String> expected = new ArrayList<>();
		for (String id : new String[] { bob.getCybenexId(), cid.getCybenexId() })
			expected.add("ann@mail.example/com.cybenex " + id);
		// Natural string order matches the ORDER BY on the identity column in written(), because
		// every row shares the same account prefix.
		expected.sort(null);
		// Writing happens in the background, so the count is awaited before the exact rows are
		// compared; a duplicate row would make it three and fail the next line.
		await("contacts written", () -> written().size() == 2);
		assertEquals(expected, written());
		await("the duplicate checks' cursors closed", () -> book.openCursors() == 0);

		// The next process finds the account and syncs when the contacts change: nothing is added.
		ReflectionHelpers.setStaticField(CybenexContactsManager_.class, "instance_", null);
		Robolectric.buildActivity(MenuActivity_.class).setup();
		settle();
		Peer.setPresence(bob.getJid(), Presence.AVAILABLE);
		// Waiting until the manager sees the new presence gives any contact-change sync its chance
		// to run before the rows are compared again.
		await("bob available", () -> CybenexManager.getInstance().getContactByJid(bob.getJid()).getPresence() == Presence.AVAILABLE);
		assertEquals(expected, written());
	}
}
