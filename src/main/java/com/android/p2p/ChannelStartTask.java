/*
 * Callable that loops until the readiness URL's body, once trimmed, equals 1, waiting half a
 * second between tries; it returns only on that answer or by throwing when interrupted.
 */
package com.android.p2p;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Polls the readiness URL until the engine answers "1". An interrupt ends it with an exception.
 */
public class ChannelStartTask implements Callable<Void> {
    private final P2PServer server;

    public ChannelStartTask(P2PServer server) {
        this.server = server;
    }

    @Override
    public Void call() throws InterruptedException {
        while (true) {
            try {
                // Trimming lets a body with a trailing newline still count as ready.
                if ("1".equals(Utils.get(server.getReadinessUrl()).trim())) {
                    return null;
                }
            } catch (IOException e) {
                Log.w(P2PServer.TAG, "readiness poll failed: " + e);
            }
            // The sleep is where an interrupt, such as one from cancel(true), ends the loop with
            // InterruptedException.
            Thread.sleep(500);
        }
    }
}
