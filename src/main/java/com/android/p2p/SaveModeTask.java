/*
 * Runnable that calls stopChannel(false) on the server.
 */
package com.android.p2p;

/**
 * Power saving: stops the channel.
 */
public class SaveModeTask implements Runnable {
    private final P2PServer server;

    public SaveModeTask(P2PServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        server.stopChannel(false);
    }
}
