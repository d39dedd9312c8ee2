package com.dramerix.firetvtoolbox.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dramerix.firetvtoolbox.R;
import com.dramerix.firetvtoolbox.h.AdbConnection;
import com.dramerix.firetvtoolbox.h.ConnectionListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the open ADB connections by host and port, and keeps them open in the foreground while no
 * screen shows them.
 */
public class ShellService extends Service {

    private static final String CHANNEL = "shell";

    private final Map<String, AdbConnection> connections = new HashMap<>();

    private final ShellBinder binder = new ShellBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class ShellBinder extends Binder {

        /**
         * A new connection, held until it fails or closes.
         */
        public AdbConnection createConnection(String host, int port) {
            String key = host + ":" + port;
            AdbConnection connection = new AdbConnection(host, port, () -> forget(key));
            connections.put(key, connection);
            return connection;
        }

        /**
         * The connection still open to host and port, or null.
         */
        public AdbConnection findConnection(String host, int port) {
            return connections.get(host + ":" + port);
        }

        public void addListener(AdbConnection connection, ConnectionListener listener) {
            connection.addListener(listener);
        }

        public void removeListener(AdbConnection connection, ConnectionListener listener) {
            connection.removeListener(listener);
        }

        /**
         * No screen shows the connection now: stay in the foreground while it is open.
         */
        public void notifyPausing(AdbConnection connection) {
            if (!connections.containsValue(connection)) return;
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            startForeground(1, new NotificationCompat.Builder(ShellService.this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.connection_connected))
                    .setOngoing(true)
                    .build());
        }

        /**
         * A screen shows the connection (which may be null) again.
         */
        public void notifyResuming(AdbConnection connection) {
            stopForeground(true);
        }
    }

    private void forget(String key) {
        connections.remove(key);
        if (connections.isEmpty()) stopForeground(true);
    }
}
