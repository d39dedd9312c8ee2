/*
 * Checks ConnectActivity under Robolectric: that it shows the saved IP and hides the action bar,
 * that a rejected IP gives a toast and starts nothing, and that an accepted one is saved and opens
 * AdbShell. Also checks that AdbKeys keeps a separate key pair in each directory.
 */
package com.dramerix.firetvtoolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    private ConnectActivity startWithIp(String typed) {
        ConnectActivity activity = Robolectric.setupActivity(ConnectActivity.class);
        ((EditText) activity.findViewById(R.id.etconnect)).setText(typed);
        // Robolectric records the started intent rather than launching it; getNextStartedActivity
        // reads it back.
        activity.findViewById(R.id.btconnect).performClick();
        return activity;
    }

    @Test
    public void startShowsSavedIpAndMakesKeysOfItsOwn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("AdbConnectPrefs", Context.MODE_PRIVATE).edit().putString("IP", "localhost").commit();
        ConnectActivity activity = Robolectric.setupActivity(ConnectActivity.class);
        assertEquals("localhost", ((EditText) activity.findViewById(R.id.etconnect)).getText().toString());
        assertFalse(activity.getSupportActionBar().isShowing());
        // The files dir holds a key pair once the screen has started, and a pair created in the
        // empty cache dir has a different public key, so each directory keeps keys of its own.
        assertFalse(Arrays.equals(AdbKeys.load(app.getFilesDir()).getAdbPublicKeyPayload(),
                AdbKeys.loadOrCreate(app, app.getCacheDir()).getAdbPublicKeyPayload()));
    }

    @Test
    public void shortIpShowsToastAndOpensNothing() {
        // 1.2.3 is rejected, so the screen stays open and no intent is recorded.
        ConnectActivity activity = startWithIp("1.2.3");
        assertEquals("Invalid IP Address", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void goodIpIsSavedAndOpensShell() {
        ConnectActivity activity = startWithIp("localhost");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdbShell.class.getName(), next.getComponent().getClassName());
        // The accepted IP is stored under IP in AdbConnectPrefs, the entry AdbShellTest seeds.
        assertEquals("localhost", activity.getSharedPreferences("AdbConnectPrefs", Context.MODE_PRIVATE).getString("IP", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadNeedsBothKeyFiles() {
        Context app = RuntimeEnvironment.getApplication();
        File dir = app.getFilesDir();
        assertNotNull(AdbKeys.loadOrCreate(app, dir));
        // With the WPB file removed only one of the pair is left, and load then gives null.
        assertTrue(new File(dir, "WPB").delete());
        assertNull(AdbKeys.load(dir));
    }
}
