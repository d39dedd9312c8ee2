/*
 * Start screen that makes sure ADB key files exist, shows the last saved IP and, on connect,
 * stores the entered IP and opens AdbShell. Keys are set up in onCreate before input is accepted.
 * The IP is kept under the key IP in the AdbConnectPrefs preferences file, which AdbShell reads
 * when it is created.
 */
package com.dramerix.firetvtoolbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tananaev.adblib.AdbCrypto;

import java.util.Objects;

public class ConnectActivity extends AppCompatActivity {

    private EditText ipInput;
    Button connectButton;

    AdbCrypto keyPair;

    // Load the key pair, making one if it is missing
    private void setupKeys() {
        // Key files are made only when they are missing or cannot be loaded.
        keyPair = AdbKeys.load(getFilesDir());
        if (keyPair == null)
            keyPair = AdbKeys.loadOrCreate(ConnectActivity.this, getFilesDir());
    }

    private void onConnectClicked(View v) {
        if (ipInput.length() >= 7) {

            Intent intent = new Intent(ConnectActivity.this, AdbShell.class);

            // commit writes synchronously before AdbShell starts, so its onCreate reads the new
            // value.
            saveIp();
            ConnectActivity.this.startActivity(intent);
            // Closes this activity and any below it in the task, so going back from the shell does
            // not return here.
            ConnectActivity.this.finishAffinity();

        } else {
            Toast.makeText(this, "Invalid IP Address", Toast.LENGTH_SHORT).show();
        }

    }

    private void loadIp() {
        SharedPreferences prefs = getSharedPreferences("AdbConnectPrefs", Context.MODE_PRIVATE);
        ipInput.setText(prefs.getString("IP", "127.0.0.1"));
    }

    private void saveIp() {
        SharedPreferences.Editor editor = getSharedPreferences("AdbConnectPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("IP", ipInput.getText().toString());
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        Objects.requireNonNull(getSupportActionBar()).hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ipInput = findViewById(R.id.etconnect);
        // loadIp replaces this with the saved value, or the same default when none is saved.
        ipInput.setText("127.0.0.1");
        setupKeys();
        loadIp();
        connectButton = findViewById(R.id.btconnect);
        connectButton.setFocusable(true);
        connectButton.setFocusableInTouchMode(true);
        // Focus starts on the button so the select key can connect without moving focus first.
        connectButton.requestFocus();
        connectButton.setOnClickListener(v -> onConnectClicked(v));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
