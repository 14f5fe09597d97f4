package com.cybenex.prace.service;

import com.cybenex.prace.service.ICallServiceCallback;

/**
 * The call service as its bound clients (CallClient) see it.
 */
interface ICallService {
	void registerCallback(ICallServiceCallback cb);

	void unregisterCallback(ICallServiceCallback cb);

	/** Sends every known presence again to the registered callbacks (onPresenceChange). */
	void refreshPresence();

	/** Forgets the XMPP password, so the next connection fetches a new one. */
	void resetPassword();
}
