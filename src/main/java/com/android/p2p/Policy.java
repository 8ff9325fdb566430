/*
 * The two checks that PolicyChecker.check tells apart.
 */
package com.android.p2p;

/**
 * What a channel is checked for.
 */
public enum Policy {
    PLAY, DOWNLOAD
}
