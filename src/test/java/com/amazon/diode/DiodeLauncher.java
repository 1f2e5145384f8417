/*
 * Drives one cloud command through the app from a JUnit run. It sets the host up and sends the
 * command, then loops: it idles the main looper, opens started activities and runs started
 * services until the command has had its effect or time runs out. The system properties command,
 * answer, expect and waitMillis steer the run. Host.queued reads what was queued, and
 * OTAController and the shadow power manager record installs and reboots.
 */
package com.amazon.diode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Button;

import com.amazon.dcp.ota.OTAController;
import com.amazon.diode.analyzer.NetworkLogAnalyzer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

/**
 * Starts the app under Robolectric (as HostApplication), sets the host up, sends
 * the cloud command given as -Dcommand='JSON' to the app's S2DMMessageReceiver as the device
 * messaging service would, and plays the TV's part: each activity the app starts is shown and its
 * dialog answered with the button named by -Danswer (default Yes), each service it starts is run.
 * Prints every message the app queued for upload and the reboots and OTA installs it asked for.
 * Fails (non-zero exit) when the command had no effect. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class DiodeLauncher {

    @Test
    public void run() throws Exception {
        final String command = System.getProperty("command", "{\"command\":\"foo\"}");
        final String answer = System.getProperty("answer", "Yes");
        // expect is the number of queued messages that ends the wait; it is 1 unless -Dexpect is
        // given.
        final int expect = Integer.getInteger("expect", 1);
        // Wall-clock deadline, 15 seconds from now by default.
        final long end = System.currentTimeMillis() + Long.getLong("waitMillis", 15_000);
        final Application app = Host.setUp();
        // This TV has no log-analyzer app.
        shadowOf(app).declareComponentUnbindable(NetworkLogAnalyzer.REQUEST_DESTINATION_COMPONENT);
        final ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        System.out.println("command: " + command);
        Host.sendCommand(app, command);
        boolean dialog = false;
        List<Host.Queued> queued;
        // "Yes" is the only answer that leads on to more. An analysis also closes the OTA
        // controller; only an action ends there.
        while ((queued = Host.queued(app)).size() < expect && power.getRebootReasons().isEmpty()
                && (OTAController.closed.get() == 0 || !command.contains("\"action\""))
                && !(dialog && !"Yes".equals(answer))
                && System.currentTimeMillis() < end) {
            // Idling runs work posted to the main looper, such as broadcast receivers, before
            // checking for new activities and services.
            shadowOf(Looper.getMainLooper()).idle();
            // Once any dialog has been answered with something other than Yes, the loop ends at
            // the next check.
            dialog |= showStartedActivities(app, answer);
            runStartedServices(app);
            Thread.sleep(20);
        }
        for (Host.Queued message : queued) {
            System.out.println("queued topic=" + message.topic + " directedId=" + message.directedId);
            System.out.println(message.json.toString(2));
        }
        for (String reason : power.getRebootReasons()) {
            System.out.println("reboot requested: " + reason);
        }
        if (OTAController.closed.get() > 0) {
            System.out.println("OTA installs started: " + OTAController.installsStarted.get()
                    + ", OTA controller closes: " + OTAController.closed.get());
        }
        // Any one outcome counts: a queued message, a shown dialog, a reboot request, an OTA
        // install or a closed OTA controller.
        assertTrue("the command had no effect", !queued.isEmpty() || dialog
                || !power.getRebootReasons().isEmpty() || OTAController.installsStarted.get() > 0
                || OTAController.closed.get() > 0);
    }

    /** Shows each activity the app started, prints its dialog and presses the answer's button. */
    private static boolean showStartedActivities(Application app, String answer) throws Exception {
        boolean shown = false;
        Intent intent;
        // Drains every started activity, so each is shown once.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
            // The dialog is taken to be the latest one created, which relies on the activity's
            // setup showing an AlertDialog.
            final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            System.out.println("dialog title: " + shadowOf(dialog).getTitle());
            System.out.println("dialog message: " + shadowOf(dialog).getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                final Button button = dialog.getButton(which);
                // contentEquals compares the button's CharSequence label with the answer; an
                // answer matching neither button presses nothing.
                if (answer.contentEquals(button.getText())) {
                    System.out.println("pressed: " + answer);
                    button.performClick();
                }
            }
            shown = true;
        }
        return shown;
    }

    /** Runs each of the app's own services that it started, as the system would. */
    private static void runStartedServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only explicit intents for this app's package are run; any other is taken off the
            // queue and dropped.
            if (intent.getComponent() != null
                    && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                // create, then startCommand with flags 0 and start id 1, mirrors one start by the
                // system.
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
    }
}
