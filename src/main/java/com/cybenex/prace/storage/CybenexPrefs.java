package com.cybenex.prace.storage;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * The app's stored session, used through the generated CybenexPrefs_. UNIQUE scope: one file,
 * "CybenexPrefs", the same from activities, services and the application.
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface CybenexPrefs {

	/** The signed-in user's Cybenex id; empty when signed out. */
	String cybenexId();

	/** The signed-in user's XMPP jid; empty when signed out. */
	String jabberId();

	/** The token of the current login; empty when signed out. */
	String loginToken();
}
