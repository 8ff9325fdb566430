/*
 * Callback interface for objects kept in P2PServer's listeners.
 */
package com.android.p2p;

/**
 * Told when the started channel can be played.
 */
public interface Listener {
    void onChannelReady();
}
