/*
 * Gathers jids in a HashSet, so adding one twice keeps one entry; getJids returns that same set.
 */
package com.cybenex.prace.model;

import java.util.HashSet;

public class ContactsInfoRequest {

	private HashSet<String> jids = new HashSet<String>();

	public void addJid(String jid) {
		jids.add(jid);
	}

	public void removeJid(String jid) {
		jids.remove(jid);
	}

	public HashSet<String> getJids() {
		return jids;
	}
}
