/*
 * Receives XMPP events: connection states and errors as ints, chat messages as strings, archives
 * as JSON text.
 */
package com.cybenex.rtcclient.callback;

/**
 * Interface for callback xmpp state info.
 */
public interface XmppCallbacks {
    void handleXmppStateChanged(int new_state);
    void handleXmppError(int error);
    void handleXmppSocketClose(int error);
    void handleIncomingChatMessage(String from, String message);
    void handleArchiveChatMessage(String jsonArchive);
}
