package com.amazon.diode;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.amazon.diode.analyzer.NetworkLogAnalyzer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts the app under Robolectric (DiodeApplication from the manifest), sets the host up, sends
 * the cloud command given as -Dcommand='JSON' to the app's S2DMMessageReceiver as the device
 * messaging service would, and prints every message the app queued for upload. Fails (non-zero
 * exit) when nothing was queued. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class DiodeLauncher {

    @Test
    public void run() throws Exception {
        final String command = System.getProperty("command", "{\"command\":\"foo\"}");
        final Application app = Host.setUp();
        // This TV has no log-analyzer app.
        shadowOf(app).declareComponentUnbindable(NetworkLogAnalyzer.REQUEST_DESTINATION_COMPONENT);
        System.out.println("command: " + command);
        Host.sendCommand(app, command);
        final long wait = Long.getLong("waitMillis", 15_000);
        final List<Host.Queued> queued = Host.awaitQueued(app, Integer.getInteger("expect", 1), wait);
        for (Host.Queued message : queued) {
            System.out.println("queued topic=" + message.topic + " directedId=" + message.directedId);
            System.out.println(message.json.toString(2));
        }
        assertFalse("nothing was queued for upload", queued.isEmpty());
    }
}
