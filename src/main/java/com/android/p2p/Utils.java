/*
 * Static helpers for the app type, for checking the saved package archive against a stored MD5 and
 * against the installed package's signatures, and for the blocking GET that the polling tasks use.
 */
package com.android.p2p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * eTvApp's value when the device's UI mode is television, else ePhoneApp's.
     */
    public static int getAppType(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        // The mask keeps only the type bits, so other flags in uiMode, such as night mode, do not
        // affect the result.
        if ((uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return AppType.eTvApp.getValue();
        }
        return AppType.ePhoneApp.getValue();
    }

    public static boolean isLiveOnly() {
        // Compares against the shared server's appType field, so the result follows whatever value
        // was last assigned there.
        return P2PServer.INIT.appType == AppType.eTvApp.getValue();
    }

    /**
     * Whether the file exists and its MD5, in hex, equals the object's "hash" in any case.
     */
    public static boolean verifyArchive(Context context, File file, JSONObject hash) {
        // A missing file counts as invalid without anything being opened.
        if (!file.exists()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // Streams the file in 8 KiB blocks, so the archive is never held in memory whole.
            while ((n = in.read(buffer)) > 0) {
                md5.update(buffer, 0, n);
            }
            // Signum 1 keeps the number positive, and %032x adds back the leading zeros that
            // BigInteger drops. Without the padding, a digest whose first byte is 0x0a would print
            // with 31 digits.
            String hex = String.format("%032x", new BigInteger(1, md5.digest()));
            // A missing hash key yields an empty string, which never equals 32 digits.
            return hex.equalsIgnoreCase(hash.optString("hash"));
        } catch (Exception e) {
            Log.e(TAG, "verifyArchive failed", e);
            return false;
        }
    }

    /**
     * True only when the signatures of the installed package and of the saved archive can both be
     * read and differ.
     */
    public static boolean hasDifferentSignature(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            File archive = new File(context.getFilesDir(), StorageThread.getArchiveName());
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo archived = pm.getPackageArchiveInfo(archive.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            // If either side cannot be read, the result is false, so a missing archive never
            // reports a difference.
            if (installed == null || archived == null || installed.signatures == null
                    || archived.signatures == null) {
                return false;
            }
            // Arrays.equals compares element by element in order, so the same signatures in
            // another order count as different.
            return !Arrays.equals(installed.signatures, archived.signatures);
        } catch (Exception e) {
            Log.e(TAG, "hasDifferentSignature failed", e);
            return false;
        }
    }

    /**
     * GETs a URL of the local HTTP service as UTF-8 text.
     */
    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each phase gives up after five seconds, so a silent local service cannot hold a polling
        // task indefinitely.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded once at the end, so a multibyte character split across two
            // reads stays whole.
            return out.toString("UTF-8");
        } finally {
            // Disconnect runs even when the read fails.
            connection.disconnect();
        }
    }
}
