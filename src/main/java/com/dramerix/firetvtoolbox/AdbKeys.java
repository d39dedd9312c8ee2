/*
 * Loads an ADB RSA key pair stored as two files, WPB (public) and WPR (private), in a given
 * directory, or generates and saves a fresh pair and reloads it. Loading returns null on any
 * failure, so callers treat null as no usable key. A helper also closes a Closeable and reports
 * whether that succeeded.
 */
package com.dramerix.firetvtoolbox;

import android.content.Context;

import com.dramerix.firetvtoolbox.f.KeyFileSource;
import com.tananaev.adblib.AdbCrypto;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class AdbKeys {

    public static AdbCrypto load(File dir) {
        File pubkey = new File(dir, "WPB");
        File privkey = new File(dir, "WPR");
        AdbCrypto pair = null;
        // Needs both files present; any exception from loading, such as an unreadable file, leaves
        // null.
        if (pubkey.exists() && privkey.exists()) {
            try {
                pair = AdbCrypto.loadAdbKeyPair(new KeyFileSource(), privkey, pubkey);
            } catch (Exception ignored) {}
        }
        return pair;
    }

    /**
     * True only when close completes; null input or an IOException gives false.
     */
    public static boolean closeQuietly(Closeable closeable) {
        if (closeable == null) return false;
        try {
            closeable.close();
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    public static AdbCrypto loadOrCreate(Context ctx, File dir) {
        File priv = new File(dir, "WPR");
        // Overwrites any existing files with a new key pair of this install's own.
        File pub = new File(dir, "WPB");
        try {
            AdbCrypto.generateAdbKeyPair(new KeyFileSource()).saveAdbKeyPair(priv, pub);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reloads from disk, so a failed generate or save still ends in null.
        return load(dir);
    }
}
