/*
 * Kinds of app, each mapped to a fixed int code that getValue returns.
 */
package com.android.p2p;

public enum AppType {
    eUnknownApp(0), ePhoneApp(1), eTvApp(2);

    private final int value;

    AppType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
