/*
 * Drives the AdbShell screen under Robolectric against FireTvDevice, an ADB daemon on port 5555,
 * and checks what the screen shows, which shell commands reach the device, and how the screen and
 * ShellService react to failed, closed and paused connections. setUp saves localhost as the IP,
 * creates the ADB keys and binds ShellService. tearDown closes the device and waits until the
 * service has forgotten the connection, so each test starts with nothing held under
 * localhost:5555. Connection threads report through the main looper, so every check on their
 * effect goes through waitFor.
 */
package com.dramerix.firetvtoolbox;

import static com.dramerix.firetvtoolbox.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.dramerix.firetvtoolbox.i.LoadingDialog;
import com.dramerix.firetvtoolbox.service.ShellService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;

import stubs.FireTvDevice;

@RunWith(RobolectricTestRunner.class)
public class AdbShellTest {

    private ShellService service;
    private ShellService.ShellBinder binder;
    private FireTvDevice device;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // The same preferences file and key that ConnectActivity writes, pointing the shell screen
        // at localhost, where FireTvDevice listens.
        app.getSharedPreferences("AdbConnectPrefs", Context.MODE_PRIVATE).edit().putString("IP", "localhost").commit();
        // The key pair must exist in the files dir before any screen connects.
        AdbKeys.loadOrCreate(app, app.getFilesDir());
        service = StartApp.bindShellService();
        // onBind always hands out the service's single ShellBinder, so binder sees the same
        // connections as the screen that bound through Robolectric.
        binder = (ShellService.ShellBinder) service.onBind(null);
    }

    @After
    public void tearDown() throws Exception {
        if (device != null) device.close();
        // The connection ends on its own threads, and the service forgets it only when onEnd runs
        // on the main looper, which waitFor drives; without this wait, a later test could find the
        // old connection.
        waitFor(() -> binder.findConnection("localhost", 5555) == null);
    }

    private ActivityController<AdbShell> connect(String release) throws Exception {
        tearDown();
        device = new FireTvDevice("ro.build.version.release=" + release);
        ActivityController<AdbShell> shell = Robolectric.buildActivity(AdbShell.class).setup();
        // The OS version field fills from the release the device reports (7.1.2 gives FireOS 6),
        // so waiting for it waits for the shell to be open.
        assertTrue(waitFor(() -> text(shell, R.id.os_version).length() > 0));
        return shell;
    }

    private static String text(ActivityController<AdbShell> shell, int id) {
        return ((TextView) shell.get().findViewById(id)).getText().toString();
    }

    private static boolean loadingShows() {
        // getShownDialogs keeps dialogs after they close, so isShowing tells a spinner that is
        // still up from one that was shown and dismissed.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing());
    }

    private static boolean dialogShows(String title) {
        // The latest alert dialog may be a LoadingDialog, since ProgressDialog extends
        // AlertDialog; comparing the title picks out the message dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void connectsAndShowsFireOs6() throws Exception {
        ActivityController<AdbShell> shell = connect("7.1.2");
        assertEquals("Connected", text(shell, R.id.conn_status));
        assertEquals("FireOS 6", text(shell, R.id.os_version));
        // The spinner was shown while connecting, and it is gone once connected.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog));
        assertFalse(loadingShows());
    }

    @Test
    public void pauseWhileConnectingConnectsOnResume() throws Exception {
        tearDown();
        // This socket takes the TCP connection but never answers ADB, so the screen pauses while
        // its connection is still in the handshake.
        ServerSocket unanswered = new ServerSocket(5555);
        ActivityController<AdbShell> shell = Robolectric.buildActivity(AdbShell.class).setup().pause();
        // Closing it ends that pending connection; the wait below checks that the service forgot
        // it before resume, so Connected must come from a new connection to the device.
        unanswered.close();
        device = new FireTvDevice();
        assertTrue(waitFor(() -> binder.findConnection("localhost", 5555) == null));
        shell.resume();
        assertTrue(waitFor(() -> "Connected".equals(text(shell, R.id.conn_status))));
        assertFalse(loadingShows());
    }

    @Test
    public void otherReleasesGiveTheirFireOs() throws Exception {
        assertEquals("FireOS 5", text(connect("5.1.1"), R.id.os_version));
        assertEquals("FireOS 7", text(connect("9"), R.id.os_version));
    }

    @Test
    public void buttonsSendTheirCommandsInOrder() throws Exception {
        ActivityController<AdbShell> shell = connect("7.1.2");
        shell.get().findViewById(R.id.fs5).performClick();
        assertEquals("Setting up Launcher Manager (Mini)...", ShadowToast.getTextOfLatestToast());
        shell.get().findViewById(R.id.fsu).performClick();
        assertEquals("Uninstalling Launcher Manager (Mini)...", ShadowToast.getTextOfLatestToast());
        shell.get().findViewById(R.id.wid).performClick();
        assertEquals("Enabling Widgets on Heron Launcher...", ShadowToast.getTextOfLatestToast());
        // fs5 sends six commands and fsu and wid one each; getprop lines never land in received,
        // and sending happens on the connection's writer thread, hence the wait.
        assertTrue(waitFor(() -> device.received.size() == 8));
        assertEquals(Arrays.asList(
                "pm grant com.dramerix.firetvsettings android.permission.WRITE_SECURE_SETTINGS",
                "am force-stop com.dramerix.minilm",
                "pm grant com.dramerix.minilm android.permission.READ_LOGS",
                "pm grant com.dramerix.minilm android.permission.SYSTEM_ALERT_WINDOW",
                "dumpsys deviceidle whitelist +com.dramerix.minilm",
                "am start -a android.intent.action.MAIN -n com.dramerix.minilm/.ui.SettingsActivity",
                "pm uninstall -k --user 0 com.dramerix.minilm",
                "appwidget grantbind --package com.dramerix.firelauncher --user 0"), device.received);
    }

    @Test
    public void buttonOrBackBeforeConnection() {
        // No device is listening and nothing waits, so the button and back run before any
        // connection is open.
        ActivityController<AdbShell> shell = Robolectric.buildActivity(AdbShell.class).create().start().resume();
        shell.get().findViewById(R.id.wid).performClick();
        assertEquals("Not Connected to FireTV", ShadowToast.getTextOfLatestToast());
        shell.get().onBackPressed();
        assertTrue(shell.get().isFinishing());
    }

    @Test
    public void nothingListeningGivesConnectionFailed() throws Exception {
        ActivityController<AdbShell> shell = Robolectric.buildActivity(AdbShell.class).setup();
        assertTrue(waitFor(() -> dialogShows("Connection Failed")));
        assertEquals(shell.get().getString(R.string.connection_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(loadingShows());
    }

    @Test
    public void deviceEndingShellGivesConnectionClosed() throws Exception {
        ActivityController<AdbShell> shell = connect("7.1.2");
        // Dropping every client socket ends the shell from the device side.
        device.close();
        assertTrue(waitFor(() -> dialogShows("Connection Closed")));
        // Destroying the screen must also dismiss the message dialog it left up.
        shell.pause().stop().destroy();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void backWhileConnectedSendsExit() throws Exception {
        ActivityController<AdbShell> shell = connect("7.1.2");
        shell.get().onBackPressed();
        assertTrue(shell.get().isFinishing());
        // exit reaches the device through the writer thread after the screen is already finishing.
        assertTrue(waitFor(() -> device.received.contains("exit")));
    }

    @Test
    public void serviceHoldsOpenConnectionInForegroundWhilePaused() throws Exception {
        ActivityController<AdbShell> shell = connect("7.1.2");
        assertNotNull(binder.findConnection("localhost", 5555));
        shell.pause();
        // Pausing with an open connection puts the service in the foreground; once that connection
        // ends, forget empties the map and leaves the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(waitFor(() -> binder.findConnection("localhost", 5555) == null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
