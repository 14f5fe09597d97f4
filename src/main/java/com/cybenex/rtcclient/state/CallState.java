/*
 * Maps an int to a call state by declaration position, so 0 gives CLOSED and 4 gives INCALL;
 * anything outside 0–5 throws ArrayIndexOutOfBoundsException.
 */
package com.cybenex.rtcclient.state;

/**
 * Describe call state.
 */
public enum CallState {

    CLOSED, OUTGOING, INCOMING, INITIALISED, INCALL, FAILED;
    private static final CallState[] values = CallState.values();
    public static CallState fromInteger(int x) {
        return values[x];
    }
}
