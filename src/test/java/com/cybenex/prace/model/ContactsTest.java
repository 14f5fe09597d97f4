/*
 * Checks Contacts.sortByStatus on five contacts that have only a first name and a presence.
 */
package com.cybenex.prace.model;

import static org.junit.Assert.*;

import com.cybenex.rtcclient.Presence;

import org.junit.Test;

public class ContactsTest {

	private static Contact contact(String firstName, Presence presence) {
		Contact c = new Contact();
		c.setFirstName(firstName);
		c.setPresence(presence);
		return c;
	}

	@Test
	public void sortByStatusPutsMostPresentFirstThenByName() {
		Contacts contacts = new Contacts();
		contacts.add(contact("bob", Presence.OFFLINE));
		contacts.add(contact("carl", Presence.AVAILABLE));
		contacts.add(contact("Dan", Presence.BUSY));
		contacts.add(contact("eve", Presence.AWAY));
		contacts.add(contact("Alice", Presence.AVAILABLE));
		contacts.sortByStatus();
		String[] order = new String[contacts.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = contacts.get(i).getFullName();
		// AVAILABLE ranks first, then AWAY, BUSY and OFFLINE, with names ordered within a rank;
		// getFullName gives the bare first name when no last name is set.
		assertArrayEquals(new String[] { "Alice", "carl", "eve", "Dan", "bob" }, order);
	}
}
