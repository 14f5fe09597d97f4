/*
 * An observable list of Contact that sorts itself in place. It sorts either by full name, ignoring
 * case, or by presence from highest to lowest, with the name breaking ties.
 */
package com.cybenex.prace.model;

import com.cybenex.prace.utils.ObservableArrayList;

import java.util.Collections;
import java.util.Comparator;

public class Contacts extends ObservableArrayList<Contact> {

	private Comparator<Contact> alphabeticalComparator = new Comparator<Contact>() {
		@Override
		public int compare(final Contact lc, final Contact rc) {
			return lc.getFullName().compareToIgnoreCase(rc.getFullName());
		}
	};

	private Comparator<Contact> statusComparator = new Comparator<Contact>() {
		@Override
		public int compare(final Contact lc, final Contact rc) {
			int result = -lc.getPresence().compareTo(rc.getPresence());// descending presence order
			// Equal presence falls back to case-insensitive name order, so contacts within one
			// presence level stay alphabetical.
			if (result == 0) {
				result = lc.getFullName().compareToIgnoreCase(rc.getFullName());
			}
			return result;
		}
	};
	
	public Contacts() {
		super();
	}
	
	public Contacts(Contacts collection) {
		super(collection);
	}
	
	/**
	 * Collections.sort is stable, so contacts whose names differ only in case keep their earlier
	 * relative order.
	 */
	public void sortByName() {
		Collections.sort(this, alphabeticalComparator);
	}

	public void sortByStatus() {
		Collections.sort(this, statusComparator);
	}
}
