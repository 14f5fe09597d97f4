package com.cybenex.prace.service;

/**
 * Events the call service sends to its bound clients.
 */
interface ICallServiceCallback {
	void onCallClosed();

	void onCallFailed();

	void onCallEstablished();

	void onCallAccepted();

	/** presence is the value of com.cybenex.rtcclient.Presence (Presence.fromInteger). */
	void onPresenceChange(String jid, String name, int presence, String status);

	void onPresenceReset();

	void onChatReceived(String jid, String text);

	void onArchiveChatMessage(String jsonArchive);
}
