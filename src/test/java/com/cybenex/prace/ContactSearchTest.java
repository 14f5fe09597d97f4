/*
 * Robolectric tests of the directory search. The menu's add-contact item starts SearchActivity_,
 * where a country spinner and a query pick accounts from the backend. Three accounts are set up:
 * Bob Ray in Paris, France, and Bob Stone in Germany, so the query "bob" alone matches both and
 * the France filter leaves one. Tapping that row's add button must send an XMPP friend request and
 * store a pending request on the backend. A query under three characters must send nothing.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybenex.engine.Peer;
import com.cybenex.standin.Account;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J10: the menu's add-contact item opens the directory search; a filter narrows it; a request reaches the backend and XMPP. */
public class ContactSearchTest extends AppTestCase {

	private Account ann, bob;

	@Before
	public void people() {
		ann = backend.createAccount("ann@mail.example", "secret1", "Ann", "Lee", "annlee");
		bob = backend.createAccount("bob@mail.example", "secret2", "Bob", "Ray", "bobray");
		// Bob Ray gets city Paris and country FR; Bob Stone gets only DE.
		bob.setCity("Paris");
		bob.setCountry("FR");
		backend.createAccount("bo@mail.example", "secret3", "Bob", "Stone", "bobstone").setCountry("DE");
	}

	@Test
	public void aFilteredResultIsSentARequest() throws Exception {
		startCallService();
		signIn(ann);
		await("engine connected", () -> Peer.connectedJid() != null);
		MenuActivity_ menu = Robolectric.buildActivity(MenuActivity_.class).setup().get();
		shadowOf(menu).clickMenuItem(R.id.action_contact);
		Intent opened = shadowOf(menu).getNextStartedActivity();
		assertEquals(SearchActivity_.class.getName(), opened.getComponent().getClassName());
		SearchActivity_ search = Robolectric.buildActivity(SearchActivity_.class, opened).setup().get();

		Spinner country = search.findViewById(R.id.search_country_spinner);
		// Picks the spinner item shown as "France". FR is shown the same way in the row's
		// location, "Paris, France".
		for (int i = 0; i < country.getCount(); i++)
			if ("France".equals(country.getItemAtPosition(i)))
				country.setSelection(i);
		ListView list = search.findViewById(R.id.search_listview);
		query(search, "bob");
		await("results", () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// A null convertView makes the adapter inflate a new row, which is then read and clicked
		// directly.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob Ray", text(row, R.id.contact_item_name_textview));
		assertEquals("Paris, France", text(row, R.id.contact_item_location_textview));
		screenshot(search, "search");

		row.findViewById(R.id.contact_addcontact_imagebutton).performClick();
		await("XMPP friend request", () -> !Peer.friendRequestsSent().isEmpty());
		// The request carries Bob's JID, the app's fixed request message and Ann's cybenex id.
		assertEquals(new Peer.FriendRequest(bob.getJid(), search.getString(R.string.search_request_message), ann.getCybenexId()),
				Peer.friendRequestsSent().get(0));
		assertEquals(ann.getJid(), backend.pendingRequestsTo(bob.getJid()).get(0).fromJid());
		assertTrue(shows(search.getWindow().getDecorView(), search.getString(R.string.search_request_sent)));
	}

	@Test
	public void aShortQuerySendsNothing() {
		signIn(ann);
		SearchActivity_ search = Robolectric.buildActivity(SearchActivity_.class).setup().get();
		query(search, "bo");
		// The string's argument "3" is the minimum length, and "bo" has only two characters.
		String tooShort = search.getString(R.string.search_too_short, "3");
		await("too short", () -> shows(search.getWindow().getDecorView(), tooShort));
		// A request sent would have shown the progress or, already answered, the results.
		assertEquals(View.GONE, search.findViewById(R.id.search_progress).getVisibility());
		assertNull(((ListView) search.findViewById(R.id.search_listview)).getAdapter());
	}

	private static void query(SearchActivity_ search, String text) {
		((EditText) search.findViewById(R.id.search_query_edittext)).setText(text);
		search.findViewById(R.id.search_button).performClick();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
