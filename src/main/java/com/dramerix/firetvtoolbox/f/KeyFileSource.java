package com.dramerix.firetvtoolbox.f;

import android.util.Base64;

import com.tananaev.adblib.AdbBase64;

/**
 * The Base64 encoder that the ADB key pair uses for its public key.
 */
public class KeyFileSource implements AdbBase64 {

    @Override
    public String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
