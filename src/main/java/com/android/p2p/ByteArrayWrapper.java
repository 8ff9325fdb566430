package com.android.p2p;

/**
 * Holds the bytes that GetResource fills.
 */
public class ByteArrayWrapper {
    /**
     * Null until setData is called; the array is stored as given.
     */
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
