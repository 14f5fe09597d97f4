/*
 * Receives per-entry roster changes carrying Presence and status, plus a whole-roster reset
 * signal.
 */
package com.cybenex.rtcclient.callback;

import com.cybenex.rtcclient.Presence;

/**
 * Interface for callback roster info.
 */
public interface RosterCallbacks {
    void handleRosterChange(String jid, String name, Presence presence, String status);
    void handleRosterReset();
}
