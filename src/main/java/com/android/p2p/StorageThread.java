/*
 * Daemon thread that makes one isCacheValid call on the shared server. Its static names give the
 * preferences file and the archive file that the cache check and Utils look up.
 */
package com.android.p2p;

/**
 * Checks the saved package cache once; P2PServer.isCacheValid clears a stale one.
 */
public class StorageThread extends Thread {
    private final P2PService service;

    public StorageThread(P2PService service) {
        this.service = service;
        setDaemon(true);
    }

    public static String getPreferencesName() {
        return "storage.xml";
    }

    public static String getArchiveName() {
        return "package.zip";
    }

    @Override
    public void run() {
        P2PServer.INIT.isCacheValid(service);
    }
}
