/*
 * Lazy singleton around ICU's Traditional-Simplified transliterator. getInstance is synchronized,
 * so at most one instance is built.
 */
package com.android.p2p;

import android.icu.text.Transliterator;

import java.io.IOException;

/**
 * Turns Traditional Chinese characters into Simplified ones; other text stays as it is.
 */
public class StringCodec {
    private static StringCodec instance = null;

    private final Transliterator transliterator;

    private StringCodec() throws IOException {
        try {
            transliterator = Transliterator.getInstance("Traditional-Simplified");
        } catch (IllegalArgumentException e) {
            // Rethrown as IOException; instance stays null, so the next getInstance call tries
            // again.
            throw new IOException("no Traditional-Simplified transliterator", e);
        }
    }

    public static synchronized StringCodec getInstance() throws IOException {
        if (instance == null) {
            instance = new StringCodec();
        }
        return instance;
    }

    public String convert(String text) {
        return transliterator.transliterate(text);
    }
}
