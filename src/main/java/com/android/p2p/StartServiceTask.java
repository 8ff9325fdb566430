/*
 * Runnable that brings the engine up unless isRunning already holds. After a successful
 * StartP2pService it reads the port, sets channelState to 1 and started, moves to CONNECTED,
 * starts monitoring and refreshes the channel list, in that order.
 */
package com.android.p2p;

import android.util.Log;

/**
 * Starts the engine; on success takes its port, marks it CONNECTED, starts the shutdown watch
 * and loads the channel list.
 */
public class StartServiceTask implements Runnable {
    private static final int DEFAULT_DOWNLOAD_BITRATE = 800;
    private static final int OFFLINE_VIDEO_QUALITY = 1;
    private final P2PServer server;

    public StartServiceTask(P2PServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        if (server.isRunning()) {
            return;
        }
        // Both paths are under dirPath, and the socket file sits inside that directory.
        String error = server.StartP2pService(server.dirPath, DEFAULT_DOWNLOAD_BITRATE,
                OFFLINE_VIDEO_QUALITY, server.dirPath + "/p2p.socket", true);
        // A non-empty string means an error; null or empty means success.
        if (error != null && !error.isEmpty()) {
            Log.e(P2PServer.TAG, "StartP2pService failed: " + error);
            return;
        }
        // The HLS port is read only after a successful start.
        server.port = server.GetHlsServerPort();
        synchronized (server.lock) {
            server.channelState = 1;
        }
        server.started = true;
        // Moves only from DISCONNECTED, so a state that is already further along is kept.
        server.state.compareAndSet(State.DISCONNECTED, State.CONNECTED);
        server.startMonitoring();
        // Comes after CONNECTED is set, because the list load advances the state only from
        // CONNECTED.
        server.refreshChannels();
    }
}
