/*
 * Receives capturer activity and per-peer render notices keyed by sid; the boxed Float ratio can
 * be null.
 */
package com.cybenex.rtcclient.callback;

/**
 * Interface for callback to native code.
 */
public interface NativeCallbacks {
    void handleCapturerActive(boolean active);
    void handlePeerActiveRender(String sid, boolean active);
    void handlePeerRatioRender(String sid, Float ratio);
    void handlePeerNeedRender(String sid, boolean need);
}
