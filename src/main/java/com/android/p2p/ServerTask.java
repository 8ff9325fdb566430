/*
 * Runnable that walks every stored download and runs each one in state 1 or 2 in turn on the
 * calling thread. For each, it asks the engine to fetch the vod id and then polls once a second
 * for failure and completion, saving state, progress, times and final size through saveDownload.
 * An interrupt during any sleep stops the whole walk.
 */
package com.android.p2p;

import android.util.Log;

import com.media.android.p2p.Database;
import com.media.android.p2p.Download;

import java.io.File;

/**
 * Works through the queued (1) and running (2) downloads one at a time, until each is complete
 * (3) or failed (4).
 */
public class ServerTask implements Runnable {
    private final P2PServer server;

    public ServerTask(P2PServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        Database db = Database.getInstance(server.p2pService);
        try {
            for (Object item : db.getAllDownloads()) {
                Download task = (Download) item;
                // States 3 and 4 are final and are skipped.
                if (task.getState() == 1 || task.getState() == 2) {
                    download(db, task);
                }
            }
        } catch (InterruptedException e) {
            Log.d(P2PServer.TAG, "server task interrupted");
        }
    }

    private void download(Database db, Download task) throws InterruptedException {
        // If the engine refuses the start, the download is marked failed at once and never polled.
        if (!server.DownloadVodOffline(task.getChannelId())) {
            Log.e(P2PServer.TAG, "DownloadVodOffline failed: " + task.getChannelId());
            task.setState(4);
            db.saveDownload(task);
            return;
        }
        // It is saved as 2 before polling, so a later run picks it up again as running.
        task.setState(2);
        db.saveDownload(task);
        while (true) {
            Thread.sleep(1000);
            // Epoch seconds; for example, 1700000000500 ms becomes 1700000000.
            long now = System.currentTimeMillis() / 1000;
            // Health is checked before completion, so a failed download is never exported.
            if (!server.isDownloadOk(task)) {
                task.setState(4);
                db.saveDownload(task);
                return;
            }
            if (server.isDownloadComplete(task)) {
                // Export comes before the size is read, so filesize is the exported file's length.
                server.ExportVodVideo(task.getChannelId(), task.getSavePath());
                task.setState(3);
                task.setProgress(100);
                task.setFilesize(new File(task.getSavePath()).length());
                task.setTimeComplete(now);
                db.saveDownload(task);
                return;
            }
            // Progress is written only while the download is unfinished; completion sets 100
            // instead.
            task.setProgress(server.GetDownloadProgress(task.getChannelId()));
            task.setTimeLastUpdated(now);
            db.saveDownload(task);
        }
    }
}
