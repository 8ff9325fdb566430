/*
 * Daemon thread object whose check answers a policy question with at most two database lookups by
 * id.
 */
package com.android.p2p;

import com.media.android.p2p.Database;

/**
 * Checks a channel against the stored data: a live channel or vod file may be played, only a vod
 * file may be downloaded.
 */
public class PolicyChecker extends Thread {
    private final P2PService service;

    public PolicyChecker(P2PService service) {
        this.service = service;
        setDaemon(true);
    }

    public boolean check(String channel, Policy policy) {
        Database db = Database.getInstance(service);
        // The vod lookup runs for both policies because both accept a vod file.
        boolean vodFile = db.getVodFileByVodId(channel) != null;
        if (policy == Policy.DOWNLOAD) {
            return vodFile;
        }
        // For example, a live channel id passes PLAY but fails DOWNLOAD, and an id in neither
        // table fails both.
        return vodFile || db.getLiveChannelByLiveId(channel) != null;
    }
}
