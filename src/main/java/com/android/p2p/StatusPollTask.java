/*
 * Runnable that reads the engine's status JSON and calls stopChannel(false) when its channel field
 * is empty while the server is in CHANNEL_STARTED or CHANNEL_READY.
 */
package com.android.p2p;

import android.util.Log;

import org.json.JSONObject;

/**
 * Stops the channel when the engine reports that it plays none while one is started.
 */
public class StatusPollTask implements Runnable {
    private final P2PServer server;

    public StatusPollTask(P2PServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        try {
            JSONObject status = new JSONObject(Utils.get(server.getChannelStatusUrl()));
            State state = server.getState();
            // optString returns an empty string for a missing key, so an absent field also counts
            // as no channel.
            if (status.optString("channel").isEmpty()
                    && (state == State.CHANNEL_STARTED || state == State.CHANNEL_READY)) {
                server.stopChannel(false);
            }
        } catch (Exception e) {
            // A failed fetch or bad JSON is only logged.
            Log.e(P2PServer.TAG, "status poll failed", e);
        }
    }
}
