package com.dramerix.firetvtoolbox.h;

import com.dramerix.firetvtoolbox.g.CloseReason;
import com.tananaev.adblib.AdbCrypto;

/**
 * Receives the events of an AdbConnection. Every callback but loadKeyPair arrives on the main thread.
 */
public interface ConnectionListener {

    /** Only listeners that answer true get onDataReceived. */
    boolean canReceiveData();

    /** Called on the connecting thread for the key pair that the device is asked to accept. */
    AdbCrypto loadKeyPair(AdbConnection connection);

    void onConnectionEstablished(AdbConnection connection);

    void onConnectionFailed(AdbConnection connection);

    void onDataReceived(AdbConnection connection, byte[] data, int off, int len);

    void onStreamFailed(AdbConnection connection, Exception exception);

    void onStreamClosed(AdbConnection connection, CloseReason reason);

    void onConnectionClosed(AdbConnection connection);
}
