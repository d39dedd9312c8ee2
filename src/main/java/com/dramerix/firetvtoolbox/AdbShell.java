/*
 * Activity that connects over ADB through ShellService to the saved IP address and sends fixed
 * shell commands when one of three buttons is pressed. onCreate reads the IP, then connectService
 * starts and binds the service; once bound, openConnection reuses a connection the binder already
 * holds for that host and port, or creates one behind a loading dialog. When the connection is
 * established, a getprop request for the Android release is queued. Received output collects in
 * outputBuffer, and a chunk containing getprop starts a one-second timer that maps the text to an
 * OS label. onPause and onDestroy send exit, detach the listener and unbind, and onResume connects
 * again when a connection exists.
 */
package com.dramerix.firetvtoolbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dramerix.firetvtoolbox.h.AdbConnection;
import com.dramerix.firetvtoolbox.h.ConnectionListener;
import com.dramerix.firetvtoolbox.g.CloseReason;
import com.dramerix.firetvtoolbox.i.Dialogs;
import com.dramerix.firetvtoolbox.i.LoadingDialog;
import com.dramerix.firetvtoolbox.service.ShellService;
import com.tananaev.adblib.AdbCrypto;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdbShell extends AppCompatActivity implements ConnectionListener, View.OnClickListener {

    private String ip;
    /**
     * The default ADB TCP port; nothing here changes it, so every connection uses it.
     */
    private int port = 5555;

    /**
     * A binder that provides access to the <code>ShellService</code>
     */
    private ShellService.ShellBinder shellBinder;

    /**
     * The ADB connection that commands are written to
     */
    private AdbConnection connection;

    /**
     * Set while received data is waiting for a flush
     */
    private AtomicBoolean dataReady = new AtomicBoolean();

    /**
     * Used to create and clear the loading dialog
     */
    private LoadingDialog loadingDialog;

    private boolean closed = false;

    /**
     * Set by onConnectionEstablished; gates the button commands and the exit sent in onPause and
     * onDestroy.
     */
    private boolean connected;
    
    private boolean readEnabled = true;
    Button fs5Button, fsuButton, widButton;
    String osVersion;
    private TextView versionView;
    private TextView statusView;

    private boolean wasConnected = false;

    private AtomicBoolean flushScheduled = new AtomicBoolean();

    /**
     * Reflects only the latest received chunk, being overwritten each time.
     */
    boolean getpropSeen;
    /**
     * ADB key pair loaded from the files directory
     */
    AdbCrypto keyPair;

    /**
     * Shell output appended across chunks until detectOsVersion reads and clears it.
     */
    String outputBuffer = "";

    /**
     * Connection with the <code>ShellService</code> that will act as a hook between the service
     * and this <code>AdbShell</code>
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            shellBinder = (ShellService.ShellBinder) service;

            // Drops this activity as listener on any earlier connection before opening a new one,
            // so it is not registered twice.
            if (AdbShell.this.connection != null) {
                AdbShell.this.shellBinder.removeListener(connection, AdbShell.this);
            }

            // Open a connection
            AdbShell.this.connection = AdbShell.this.openConnection(ip, port);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Let go of the binder
            shellBinder = null;
        }
    };

    private Intent serviceIntent;

    private void requestVersion() {
        // Output containing the word getprop is what onDataReceived uses to start version
        // detection.
        connection.queueCommand("getprop ro.build.version.release\n");
    }

    /**
     * Requires shellBinder to be set. An existing connection only gets this listener added;
     * otherwise createConnection builds and starts one.
     */
    private AdbConnection openConnection(String host, int port) {
        AdbConnection connection = shellBinder.findConnection(host, port);
        if (connection == null) {
            connection = createConnection(host, port);
        } else {
            shellBinder.addListener(connection, AdbShell.this);
        }
        return connection;
    }

    /**
     * Schedules a delayed reset of the flush flags while data is ready
     */
    private void scheduleFlush() {
        // Does nothing unless data is flagged ready. compareAndSet lets only one waiting thread
        // exist at a time, so a burst of calls shares one delay.
        if (!dataReady.get()) {
            return;
        }
        if (flushScheduled.compareAndSet(false, true)) {
            new Thread(() -> waitThenFlush()).start();
        }
    }

    /**
     * Runs off the UI thread; after 250 ms it hands the reset to the UI thread, and if interrupted
     * it returns without resetting.
     */
    private void waitThenFlush() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException interrupted) {
            return;
        }
        runOnUiThread(this::resetFlushState);
    }

    private void resetFlushState() {
        dataReady.set(false);
        flushScheduled.set(false);
        // Rechecks after clearing, so data flagged ready again by another thread in between starts
        // another round.
        if (dataReady.get()) {
            scheduleFlush();
        }
    }

    private void detectOsVersion() {
        // Waits one second, with ticks every 200 ms that do nothing, so more output can arrive
        // before outputBuffer is examined.
        new CountDownTimer(1000, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (outputBuffer != null) {
                    // The exact release strings are tested before the bare "9" branch, which
                    // matches a 9 standing alone between whitespace. If nothing matches, osVersion
                    // keeps its previous value.
                    if (outputBuffer.contains("7.1.2") || outputBuffer.contains("7.1.1")) {
                        osVersion = "FireOS 6";
                    } else if (outputBuffer.contains("5.1.2") || outputBuffer.contains("5.1.1")) {
                        osVersion = "FireOS 5";
                    } else if (outputBuffer.contains("9.0.0") || outputBuffer.matches("(?s).*\\s9\\s.*")) {
                        osVersion = "FireOS 7";
                    }
                    outputBuffer = "";
                }

                if (!ip.contains("127.0.0.1")) {
                    try {
                        versionView.setText(osVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * The added newline makes the shell run the line. The connection must already be open, or
     * queueCommand fails on null.
     */
    private void sendCommand(String cmd) {
        cmd += "\n";
        connection.queueCommand(cmd);
        scheduleFlush();
    }

    /**
     * Starts the <code>ShellService</code> and then binds to it
     */
    private void connectService() {

        // Kept so onDestroy can tell whether a key pair was present; the connection gets its keys
        // through loadKeyPair.
        keyPair = AdbKeys.load(getFilesDir());

        // Start the shell service
        serviceIntent = new Intent(AdbShell.this, ShellService.class);
        // Starting the service before binding keeps it running after this activity unbinds.
        AdbShell.this.getApplicationContext().startService(serviceIntent);

        // The first call binds and leaves opening the connection to onServiceConnected; later
        // calls, as from onResume, reuse the binder, detach from the old connection and open again
        // directly.
        if (shellBinder == null) {
            AdbShell.this.getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            if (connection != null)
                shellBinder.removeListener(connection, AdbShell.this);
            connection = AdbShell.this.openConnection(ip, port);
        }

    }

    /**
     * Marks received data as ready
     */
    private void setDataReady() {

        dataReady.set(true);

    }

    private void postDetectOsVersion() {
        runOnUiThread(this::detectOsVersion);
    }

    private AdbConnection createConnection(final String host, int port) {

        // Ask the user to accept the RSA fingerprint
        loadingDialog = LoadingDialog.show(AdbShell.this, "Debloat Toolbox", "Click always allow if the RSA fingerprint shows\n\n" +
                "62:83:33:96:61:6D:7C:B6:87:2B:39:14:0E:3F:2A:39\n\n" + "Please make sure USB Debugging is turned on.\n" +
                "Restart your FireTV if this shows for more than 10 seconds.", true);

        // Open a connection.
        AdbConnection connection =  shellBinder.createConnection(host, port);
        // The listener is added before startConnect so early callbacks reach this activity.
        shellBinder.addListener(connection, AdbShell.this);
        connection.startConnect();
        return connection;
    }

    @Override
    public boolean canReceiveData() {
        return true;
    }

    @Override
    public AdbCrypto loadKeyPair(AdbConnection connection) {
        return AdbKeys.load(getFilesDir());
    }

    @Override
    public void onConnectionEstablished(AdbConnection connection) {
        Log.i("Tarn", "notifyConnectionEstablished");
        // Dismiss the loading dialog
        loadingDialog.dismiss();
        loadingDialog = null;
        // Marks the session usable for the buttons, then queues the getprop request whose reply
        // drives version detection.
        connected = true;
        requestVersion();

        // A failure to set the text is swallowed, so the callback still schedules a flush.
        try {
            statusView.setText(R.string.connection_connected);
        } catch (Exception e) {
        }
        scheduleFlush();
    }

    @Override
    public void onConnectionFailed(AdbConnection connection) {
        // Dismiss the loading dialog if there is one
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // Tell the user the connection failed
        Dialogs.showMessage(AdbShell.this, "Connection Failed",
                getResources().getString(R.string.connection_failed), true);
    }

    @Override
    public void onDataReceived(AdbConnection connection, byte[] data, int off, int len) {

        // The array is decoded with the platform default charset and appended; each chunk
        // containing getprop posts its own one-second timer to the UI thread.
        final String buffer = new String(data);

        outputBuffer += buffer;
        getpropSeen = buffer.contains("getprop");

        if (getpropSeen) {
            postDetectOsVersion();
        }

        scheduleFlush();
    }

    @Override
    public void onStreamFailed(AdbConnection connection, Exception exception) {
        Dialogs.showMessage(AdbShell.this, "Connection Terminated", exception.getMessage(), true);
    }

    @Override
    public void onStreamClosed(AdbConnection connection, CloseReason reason) {

        // Mark that data is ready
        setDataReady();

        // Data is always flagged ready, but a flush is scheduled only when wasConnected, closed
        // and readEnabled allow it.
        if (wasConnected && !closed && readEnabled)
            scheduleFlush();

    }

    @Override
    public void onConnectionClosed(AdbConnection connection) {
        Dialogs.showMessage(AdbShell.this, "Connection Closed", "The connection was gracefully closed.", true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // "exit" is queued for the shell, if there is a connection, before the activity finishes.
        if (connection != null)
            sendCommand("exit\n");
        // finishAndRemoveTask also removes the task from the recent list.
        finishAndRemoveTask();
        finish();
    }

    @Override
    public void onClick(View v) {
        Toast toast;
        if (!connected) {
            toast = Toast.makeText(this, "Not Connected to FireTV", Toast.LENGTH_SHORT);
        } else {
            if (v.getId() == R.id.fs5) {
                Toast.makeText(this, "Setting up Launcher Manager (Mini)...", Toast.LENGTH_LONG).show();
                // Queued in this order: permission grants, a force stop, more grants, an idle
                // whitelist entry, then launching a settings screen.
                sendCommand("pm grant com.dramerix.firetvsettings android.permission.WRITE_SECURE_SETTINGS");
                sendCommand("am force-stop com.dramerix.minilm");
                sendCommand("pm grant com.dramerix.minilm android.permission.READ_LOGS");
                sendCommand("pm grant com.dramerix.minilm android.permission.SYSTEM_ALERT_WINDOW");
                sendCommand("dumpsys deviceidle whitelist +com.dramerix.minilm");
                sendCommand("am start -a android.intent.action.MAIN -n com.dramerix.minilm/.ui.SettingsActivity");
                return;
            } else if (v.getId() == R.id.fsu) {
                toast = Toast.makeText(this, "Uninstalling Launcher Manager (Mini)...", Toast.LENGTH_LONG);
                sendCommand("pm uninstall -k --user 0 com.dramerix.minilm");
            } else if (v.getId() == R.id.wid) {
                toast = Toast.makeText(this, "Enabling Widgets on Heron Launcher...", Toast.LENGTH_LONG);
                sendCommand("appwidget grantbind --package com.dramerix.firelauncher --user 0");
            } else {
                return;
            }
        }
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shell);
        // requireNonNull throws if getSupportActionBar() returns null.
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences prefs = getSharedPreferences("AdbConnectPrefs", Context.MODE_PRIVATE);
        // Same preferences file and key that ConnectActivity writes, with loopback as the default.
        ip = prefs.getString("IP", "127.0.0.1");
        statusView = findViewById(R.id.conn_status);

        versionView = findViewById(R.id.os_version);
        fs5Button = findViewById(R.id.fs5);
        fsuButton = findViewById(R.id.fsu);
        widButton = findViewById(R.id.wid);

        fs5Button.setOnClickListener(this);
        fsuButton.setOnClickListener(this);
        widButton.setOnClickListener(this);
        connectService();
        // Binding completes later on the main thread, so this text is in place before any
        // connected status replaces it.
        try {
            statusView.setText(R.string.connection_disconnected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Exit is sent only while connected, since sendCommand needs an open connection.
        if (connected)
            sendCommand("exit");
        if (shellBinder != null && connection != null) {
            shellBinder.notifyPausing(connection);
            shellBinder.removeListener(connection, this);
        }

        // Close the connection if it is still loading
        if (loadingDialog != null)
            AdbKeys.closeQuietly(connection);

        // Unbind the shell
        if (serviceIntent != null) {
            try {
                AdbShell.this.getApplicationContext().unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Dialogs.release is tied to a key pair having loaded in connectService.
        if (keyPair != null)
            Dialogs.release();

        LoadingDialog.dismissAll();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // When connected, leaving the screen ends the shell session and finishes the activity;
        // otherwise it only detaches and unbinds.
        if (connected) {
            sendCommand("exit\n");
            finish();
        }
        if (shellBinder != null && connection != null) {
            shellBinder.notifyPausing(connection);
            shellBinder.removeListener(connection, this);
        }
        // Close the connection if it is still loading
        if (loadingDialog != null)
            AdbKeys.closeQuietly(connection);

        // Unbind the shell
        try {
            // unbindService throws when the connection is not bound, such as after an earlier
            // unbind; the catch absorbs that.
            if (serviceIntent != null) {
                AdbShell.this.getApplicationContext().unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if (shellBinder != null) {
            shellBinder.notifyResuming(connection);
        }
        // After a pause, connects again: onPause let go of the listener and a loading connection.
        if (connection != null) {
            // Old loading dialogs are cleared before connectService, which may show a new one
            // through createConnection.
            LoadingDialog.dismissAll();
            connectService();
        }
        super.onResume();
    }
}
