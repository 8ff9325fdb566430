package com.android.p2p;

/**
 * Declared by P2PServer and never used.
 */
public class ServiceHelper {
}
