/*
 * Runnable that blocks on a Future and, unless that future was cancelled, tears the engine down.
 * It stops the channel outside the lock, then stops the service and resets channelState to 0
 * inside server.lock, and last clears started and sets DISCONNECTED.
 */
package com.android.p2p;

import android.util.Log;

import java.util.concurrent.Future;

/**
 * After the shutdown watch ends, stops the channel and the engine and marks it DISCONNECTED.
 */
public class ShutdownWaitTask implements Runnable {
    private final P2PServer server;
    private final Future future;

    public ShutdownWaitTask(P2PServer server, Future future) {
        this.server = server;
        this.future = future;
    }

    @Override
    public void run() {
        try {
            // Waits with no limit; an exception is only logged and still leads to the teardown.
            future.get();
        } catch (Exception e) {
            Log.d(P2PServer.TAG, "shutdown watch ended: " + e);
        }
        // A cancelled watch skips the teardown completely.
        if (future.isCancelled()) {
            return;
        }
        // The channel is stopped before the engine, so the channel-state change happens first.
        server.stopChannel(false);
        synchronized (server.lock) {
            server.StopP2pService();
            server.channelState = 0;
        }
        server.started = false;
        server.state.set(State.DISCONNECTED);
        Log.i(P2PServer.TAG, "engine logged out, service stopped");
    }
}
