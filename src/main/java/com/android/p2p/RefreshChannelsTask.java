/*
 * Runnable that waits for IsChannelListComplete, fetches the list URL, hands the body to
 * parseChannelList and then advances the state.
 */
package com.android.p2p;

import android.util.Log;

/**
 * Loads the engine's channel list into the database once the engine has it complete.
 */
public class RefreshChannelsTask implements Runnable {
    private static final int MAX_WAITS = 30;
    private final P2PServer server;

    public RefreshChannelsTask(P2PServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        try {
            // At most 30 one-second sleeps; after that the list is fetched even if the engine
            // still reports it incomplete.
            for (int i = 0; i < MAX_WAITS && !server.IsChannelListComplete(); i++) {
                Thread.sleep(1000);
            }
            server.parseChannelList(Utils.get(server.getChannelListUrl()));
            // Only CONNECTED advances to CHANNELS_LOADED, so a refresh while a channel plays
            // leaves the state as it is.
            server.state.compareAndSet(State.CONNECTED, State.CHANNELS_LOADED);
        } catch (Exception e) {
            // An interrupt during the wait also lands here, so nothing is parsed.
            Log.e(P2PServer.TAG, "channel list refresh failed", e);
        }
    }
}
