/*
 * Daemon thread that reads PowerManager every two seconds. It calls P2PServer.INIT.onModeChanged
 * only when the power-save flag differs from the last value seen, so a steady mode produces no
 * calls.
 */
package com.android.p2p;

import android.content.Context;
import android.os.PowerManager;

/**
 * Watches the power-saving mode and tells P2PServer of each change.
 */
public class MonitorThread extends Thread {
    private static final long INTERVAL_MS = 2000;
    final P2PService service;

    public MonitorThread(P2PService service) {
        this.service = service;
        setDaemon(true);
    }

    @Override
    public void run() {
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // The starting value is read before the loop, so a mode that is already on at start is not
        // reported.
        boolean saving = pm.isPowerSaveMode();
        while (true) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread.
                return;
            }
            boolean now = pm.isPowerSaveMode();
            if (now != saving) {
                saving = now;
                P2PServer.INIT.onModeChanged(now ? Mode.SAVE : Mode.NORMAL);
            }
        }
    }
}
