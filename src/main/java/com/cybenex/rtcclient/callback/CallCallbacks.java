/*
 * Receives call events; states and errors arrive as plain ints, and incoming calls carry the
 * remote JID.
 */
package com.cybenex.rtcclient.callback;

/**
 * Interface for callback call info.
 */
public interface CallCallbacks {
    void handleCallAccepted();
    void handleCallIncoming(String remoteJid);
    void handleCallStateChanged(int new_state);
    void handleCallError(int error);
    void handleCallOccupied();
}
