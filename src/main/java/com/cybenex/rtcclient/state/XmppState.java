/*
 * Maps an int to an XMPP state by position, so 3 yields OPEN; anything outside 0–4 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.cybenex.rtcclient.state;

/**
 * Describe xmpp state.
 */
public enum XmppState {

    NONE, START, OPENING, OPEN, CLOSED;
    private static final XmppState[] values = XmppState.values();
    public static XmppState fromInteger(int x) {
        return values[x];
    }
}
