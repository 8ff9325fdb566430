/*
 * Runnable for a single readiness check whose only effects are the state swap and the listener
 * calls.
 */
package com.android.p2p;

import android.util.Log;

/**
 * One readiness poll: a started channel that the engine reports ready becomes CHANNEL_READY.
 */
public class ReadinessPollTask implements Runnable {
    private final P2PServer server;

    public ReadinessPollTask(P2PServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        try {
            // The swap is tried only after the engine answers 1, and it fails if the state has
            // moved on. Repeat polls while already ready therefore notify nobody.
            if ("1".equals(Utils.get(server.getReadinessUrl()).trim())
                    && server.state.compareAndSet(State.CHANNEL_STARTED, State.CHANNEL_READY)) {
                for (Listener l : server.listeners) {
                    l.onChannelReady();
                }
            }
        } catch (Exception e) {
            // Any failure, whether a network error or a bad body, is logged and ends this poll.
            Log.e(P2PServer.TAG, "readiness poll failed", e);
        }
    }
}
