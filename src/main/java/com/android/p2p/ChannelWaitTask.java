/*
 * Runnable that waits up to 30 seconds on a Future and then notifies every listener's
 * onChannelReady. Outside offline mode it notifies only if it wins the CHANNEL_STARTED to
 * CHANNEL_READY swap; in offline mode it skips the state check. A timeout cancels the future with
 * interruption and gives up, and any other failure, including cancellation or interruption, also
 * returns without notifying.
 */
package com.android.p2p;

import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Waits, bounded, for the channel start; then marks the channel ready and tells the listeners.
 */
public class ChannelWaitTask implements Runnable {
    private static final long TIMEOUT_SECONDS = 30;
    private final P2PServer server;
    private final Future future;
    private final boolean offline;

    public ChannelWaitTask(P2PServer server, Future future, boolean offline) {
        this.server = server;
        this.future = future;
        this.offline = offline;
    }

    @Override
    public void run() {
        try {
            future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the work so it stops polling once the wait has given up.
            future.cancel(true);
            Log.w(P2PServer.TAG, "channel start timed out");
            return;
        } catch (Exception e) {
            Log.d(P2PServer.TAG, "channel start ended: " + e);
            return;
        }
        // The compareAndSet makes the transition happen once: if a readiness poll already set
        // CHANNEL_READY, or the channel was stopped, no listener is called.
        if (offline || server.state.compareAndSet(State.CHANNEL_STARTED, State.CHANNEL_READY)) {
            for (Listener l : server.listeners) {
                l.onChannelReady();
            }
        }
    }
}
