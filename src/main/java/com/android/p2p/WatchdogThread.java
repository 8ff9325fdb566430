/*
 * Daemon thread that every two seconds calls init on the shared server whenever isRunning is
 * false. An interrupt during the sleep ends it.
 */
package com.android.p2p;

/**
 * Starts the engine again when it is down, so it comes back after a shutdown.
 */
public class WatchdogThread extends Thread {
    private static final long INTERVAL_MS = 2000;

    public WatchdogThread(P2PService service) {
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (!P2PServer.INIT.isRunning()) {
                P2PServer.INIT.init();
            }
        }
    }
}
