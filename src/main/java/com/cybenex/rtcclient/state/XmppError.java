/*
 * Maps integer codes to constants by ordinal, through a copy of values() made once. The
 * declaration order is therefore the mapping: 0 is NONE and 12 is MISSING_USERNAME.
 */
package com.cybenex.rtcclient.state;

/**
 * Describe xmpp error. The order follows the error codes the native XMPP engine reports.
 */
public enum XmppError {

    NONE, XML, STREAM, VERSION, UNAUTHORIZED, TLS, AUTH, BIND, CONNECTION_CLOSED, DOCUMENT_CLOSED,
    SOCKET, NETWORK_TIMEOUT, MISSING_USERNAME;
    private static final XmppError[] values = XmppError.values();
    /**
     * Out-of-range x, such as 13 or -1, throws ArrayIndexOutOfBoundsException.
     */
    public static XmppError fromInteger(int x) {
        return values[x];
    }
}
