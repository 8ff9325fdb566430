/*
 * Power modes that MonitorThread passes to P2PServer.onModeChanged.
 */
package com.android.p2p;

/**
 * Power mode of the device; SAVE is the power-saving mode.
 */
public enum Mode {
    NORMAL, SAVE
}
