/*
 * Runnable that calls refreshChannels on the server it was given.
 */
package com.android.p2p;

/**
 * Back from power saving: reloads the channel list.
 */
public class NormalModeTask implements Runnable {
    private final P2PServer server;

    public NormalModeTask(P2PServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        server.refreshChannels();
    }
}
