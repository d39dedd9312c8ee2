/*
 * Runs the app by hand rather than as a check: it types the ip property into the connect screen,
 * follows the intent to AdbShell and waits for the connection. It then presses each button named
 * in the press property, leaves by back, and prints what a user would see at each step. It also
 * holds two helpers the other tests use: bindShellService, which wires ShellService to
 * bindService, and waitFor, which drives the main looper while background threads work.
 */
package com.dramerix.firetvtoolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dramerix.firetvtoolbox.i.LoadingDialog;
import com.dramerix.firetvtoolbox.service.ShellService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its user would, with Robolectric as its host; run only when named:
 * mvn -q test -Dtest=StartApp -Dip=localhost -Dpress=fs5,fsu,wid
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Hands AdbShell the ShellService binder as Android would: Robolectric does not bind services itself.
     */
    static ShellService bindShellService() {
        ShellService service = Robolectric.setupService(ShellService.class);
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService for this component now receives the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ShellService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs the main looper until done holds, ten seconds at most.
     */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms: each round runs the main-looper tasks due in the next 50 ms
        // of Robolectric's clock, then sleeps 50 ms of real time so socket threads can progress.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checked once more so that a condition met in the last round still counts.
        return done.getAsBoolean();
    }

    static String describe(AlertDialog dialog) {
        return dialog == null || !dialog.isShowing() ? "none"
                : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void start() throws InterruptedException {
        ConnectActivity connect = Robolectric.setupActivity(ConnectActivity.class);
        EditText ipInput = connect.findViewById(R.id.etconnect);
        System.out.println("Connect screen, IP field: " + ipInput.getText());
        // Without -Dip, the saved IP already shown in the field is used.
        if (System.getProperty("ip") != null) ipInput.setText(System.getProperty("ip"));
        connect.findViewById(R.id.btconnect).performClick();
        Intent next = shadowOf(connect).getNextStartedActivity();
        // No intent means the IP was refused, and the toast says why.
        if (next == null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // Bound before AdbShell is built, so that the screen's bind finds the service.
        bindShellService();
        ActivityController<AdbShell> controller = Robolectric.buildActivity(AdbShell.class, next).setup();
        AdbShell shell = controller.get();
        System.out.println("Shell screen, dialog: " + describe(ShadowAlertDialog.getLatestAlertDialog()));
        TextView status = shell.findViewById(R.id.conn_status);
        TextView version = shell.findViewById(R.id.os_version);
        // Stops as soon as a version shows or the latest alert dialog is no longer the spinner,
        // such as a Connection Failed message.
        waitFor(() -> version.length() > 0 || !(ShadowAlertDialog.getLatestAlertDialog() instanceof LoadingDialog));
        System.out.println("Status: " + status.getText() + ", version: " + version.getText());
        System.out.println("Dialog: " + describe(ShadowAlertDialog.getLatestAlertDialog()));
        // Without -Dpress, split gives one empty name, which is skipped.
        for (String button : System.getProperty("press", "").split(",")) {
            if (button.isEmpty()) continue;
            shell.findViewById(shell.getResources().getIdentifier(button, "id", shell.getPackageName())).performClick();
            System.out.println("Pressed " + button + ", toast: " + ShadowToast.getTextOfLatestToast());
        }
        shell.onBackPressed();
        controller.pause().stop().destroy();
        System.out.println("Left by back, screen finished: " + shell.isFinishing());
        // Gives the connection threads time to send queued commands, such as the exit sent on
        // back, before the test ends.
        Thread.sleep(500);
    }
}
