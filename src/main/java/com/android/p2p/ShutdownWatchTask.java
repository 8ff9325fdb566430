/*
 * Runnable that checks IsP2pLoggedIn once a second and returns as soon as it is false.
 */
package com.android.p2p;

/**
 * Ends when the engine is no longer logged in.
 */
public class ShutdownWatchTask implements Runnable {
    private final P2PServer server;

    public ShutdownWatchTask(P2PServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        try {
            while (server.IsP2pLoggedIn()) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the thread running this task still sees the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
