/*
 * Drives cloud commands end to end. Host.sendCommand hands a JSON command to the app's messaging
 * receiver, and Host.awaitQueued reads replies back from the outgoing queue, each with its topic
 * and parsed JSON. Analyze, identify, action and malformed commands are covered. For identify, the
 * test builds the dialog activity and the SendId service itself, because the test runner only
 * records components that are started. setUp gives each test a fresh application from Host.setUp.
 */
package com.amazon.diode.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.amazon.diode.Host;
import com.amazon.diode.activity.IdentifyDialog;
import com.amazon.diode.analyzer.NetworkLogAnalyzer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Cloud commands delivered to the manifest S2DMMessageReceiver, read back from the messaging
 * stand-in's queue.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCommandsTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.setUp();
    }

    @Test
    public void analyzeRunsRequestedResourcesAndRepliesToGivenTopic() throws Exception {
        Host.sendCommand(app, "{\"command\":\"analyze\",\"requestId\":\"r1\",\"args\":{"
                + "\"resources\":[\"Storage\",\"SystemInfo\"],\"odot_topic\":[\"test.topic\"]}}");
        // Waits up to 30 s for the reply; the size check then pins it to exactly one entry.
        final List<Host.Queued> queued = Host.awaitQueued(app, 1, 30_000);
        assertEquals(1, queued.size());
        final JSONObject reply = queued.get(0).json;
        // odot_topic in args sets the topic the reply is queued to.
        assertEquals("test.topic", queued.get(0).topic);
        assertEquals("r1", reply.getString("requestId"));
        assertEquals("Analysis", reply.getString("responseType"));
        // Two resources yield inferences from four analyzers, so one resource can cover several
        // analyzers, while supportedResources lists only the two that were requested.
        assertEquals(Set.of("InternalStorageAnalyzer", "SystemInfoAnalyzer", "SystemPropertyAnalyzer",
                "SoftwareUpdateAnalyzer"), keys(reply.getJSONObject("inferenceResults")));
        assertEquals(Set.of("Storage", "SystemInfo"), keys(reply.getJSONObject("supportedResources")));
    }

    @Test
    public void aSecondAnalyzeOnTheSameHandlerRepliesWithOnlyItsOwnResults() throws Exception {
        // Calls the handler directly, not through the receiver, so that both commands share one
        // CommandHandler instance.
        final CommandHandler handler = new CommandHandler(app);
        handler.executeCommand("{\"command\":\"analyze\",\"requestId\":\"s1\",\"args\":{\"resources\":[\"Storage\"]}}");
        // The first reply must be queued before the second command is sent, so the two runs never
        // overlap.
        Host.awaitQueued(app, 1, 30_000);
        handler.executeCommand("{\"command\":\"analyze\",\"requestId\":\"s2\",\"args\":{\"resources\":[\"SystemInfo\"]}}");
        // The second reply is entry 1; it must not carry s1's Storage result, which would mean
        // results were kept between runs on the shared handler.
        final JSONObject second = Host.awaitQueued(app, 2, 30_000).get(1).json;
        assertEquals("s2", second.getString("requestId"));
        assertFalse(second.getJSONObject("inferenceResults").has("InternalStorageAnalyzer"));
    }

    @Test
    public void analyzeWithoutArgsRunsAllAnalyzersAndRepliesToMarketplaceTopic() throws Exception {
        // The log-analyzer app is absent, so the slow analyzer reports a failure quickly.
        shadowOf(app).declareComponentUnbindable(NetworkLogAnalyzer.REQUEST_DESTINATION_COMPONENT);
        // Without args every analyzer runs, and without odot_topic the reply goes to the default
        // topic checked below.
        Host.sendCommand(app, "{\"command\":\"analyze\",\"requestId\":\"r2\"}");
        // Two replies are expected: one from all the fast analyzers and a separate partial reply
        // from the network log analyzer. Their order is not assumed, so the loop tells them apart
        // by content.
        final List<Host.Queued> queued = Host.awaitQueued(app, 2, 60_000);
        assertEquals(2, queued.size());
        JSONObject all = null;
        JSONObject slow = null;
        for (Host.Queued q : queued) {
            // Both replies share the default topic and the request's id.
            assertEquals("d2cs.diode.ondemand.na.prod", q.topic);
            assertEquals("r2", q.json.getString("requestId"));
            assertEquals("Analysis", q.json.getString("responseType"));
            if (q.json.getJSONObject("inferenceResults").has(NetworkLogAnalyzer.NAME)) {
                slow = q.json;
            } else {
                all = q.json;
            }
        }
        // One partial response per slow analyzer, holding only its own result.
        assertEquals(Set.of(NetworkLogAnalyzer.NAME), keys(slow.getJSONObject("inferenceResults")));
        assertTrue(all.getJSONObject("inferenceResults").has("InternalStorageAnalyzer"));
        assertTrue(all.getJSONObject("inferenceResults").has("RemoteControlAnalyzer"));
    }

    /** Sends an IDENTIFY command and returns the dialog the app shows for it. */
    private AlertDialog identify() throws Exception {
        Host.sendCommand(app, "{\"command\":\"identify\",\"requestId\":\"id-1\",\"titleText\":\"Which TV?\","
                + "\"contentText\":\"Send this TV's id?\",\"responseDestination\":\"id.topic\"}");
        // The dialog activity starts asynchronously; the test polls for the recorded start, then
        // builds that activity itself from the intent.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10_000));
        final Intent started = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(IdentifyDialog.class, started).setup();
        // The dialog the activity showed during setup, checked for the title and text the command
        // carried.
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Which TV?", shadowOf(dialog).getTitle().toString());
        assertEquals("Send this TV's id?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void identifyYesQueuesIdToResponseDestination() throws Exception {
        identify().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click's work, including the SendId start, has run before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent service = startedSendId();
        // Started services are only recorded, so the test creates SendId and delivers its start
        // intent by hand; that service queues the reply.
        Robolectric.buildService(SendId.class, service).create().startCommand(0, 1);

        final List<Host.Queued> queued = Host.awaitQueued(app, 1, 10_000);
        assertEquals(1, queued.size());
        assertEquals("id.topic", queued.get(0).topic);
        final JSONObject reply = queued.get(0).json;
        assertEquals("id-1", reply.getString("requestId"));
        assertEquals(Host.SERIAL, reply.getString("dsn"));
        // The reply identifies the device by serial and account, both taken from Host.
        assertEquals(Host.ACCOUNT, reply.getString("directedId"));
    }

    @Test
    public void identifyNoQueuesNothing() throws Exception {
        final AlertDialog dialog = identify();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Declining starts no SendId, so startedSendId drains the started-service queue and
        // returns null.
        assertNull(startedSendId());
    }

    @Test
    public void actionRebootReachesActionReceiver() throws Exception {
        Host.sendCommand(app, "{\"command\":\"action\",\"requestId\":\"a1\",\"actionType\":\"reboot\"}");
        final PowerManager pm = app.getSystemService(PowerManager.class);
        // Polls the shadow PowerManager until a reboot reason is recorded.
        assertTrue(Host.waitFor(() -> !shadowOf(pm).getRebootReasons().isEmpty(), 10_000));
        assertEquals(List.of("Remote Reboot Request"), shadowOf(pm).getRebootReasons());
        // A reboot action queues no reply.
        assertTrue(Host.queued(app).isEmpty());
    }

    @Test
    public void badCommandsQueueUnknownCommandError() throws Exception {
        // Three failures: an unknown command name, an action without actionType and truncated
        // JSON. Each gives an Error with errorCode 1 and requestId UNKNOWN_COMMAND on the default
        // topic, even when the command had its own requestId.
        Host.sendCommand(app, "{\"command\":\"dance\",\"requestId\":\"b1\"}");
        Host.sendCommand(app, "{\"command\":\"action\",\"requestId\":\"b2\"}");
        Host.sendCommand(app, "{\"command\":\"analyze\",");
        final List<Host.Queued> queued = Host.awaitQueued(app, 3, 20_000);
        assertEquals(3, queued.size());
        for (Host.Queued q : queued) {
            assertEquals("d2cs.diode.ondemand.na.prod", q.topic);
            assertEquals("Error", q.json.getString("responseType"));
            assertEquals(1, q.json.getInt("errorCode"));
            assertEquals("UNKNOWN_COMMAND", q.json.getString("requestId"));
        }
    }

    /** The started SendId service, skipping other started services (event saving); or null. */
    private Intent startedSendId() {
        // Each getNextStartedService call removes one intent, so non-SendId starts are consumed
        // and skipped; the loop stops at the first SendId or at null.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !SendId.class.getName().equals(started.getComponent().getClassName())) {
        }
        return started;
    }

    /**
     * Gathers a JSON object's keys so they can be compared as a set, whatever their order.
     */
    private static Set<String> keys(JSONObject object) {
        final Set<String> keys = new HashSet<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }
}
