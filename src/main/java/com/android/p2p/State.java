/*
 * Service states in the order the code moves through them, from no engine to a channel ready to
 * play.
 */
package com.android.p2p;

/**
 * State of the local HTTP service. CONNECTED: the engine is started, the list is not loaded yet.
 */
public enum State {
    DISCONNECTED, CONNECTED, CHANNELS_LOADED, CHANNEL_STARTED, CHANNEL_READY
}
