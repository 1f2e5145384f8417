/*
 * Binds AnalysisService the way an outside client would and checks its Message protocol. setUp
 * builds the service, registers its binder with the shadow application so that bindService
 * delivers it, and waits until the connection fills in service. Each test then sends a Bundle
 * through send, and replies arrive on a main-looper Handler that collects them in replies. request
 * wraps a well-formed request, waits for exactly one reply with what 2 and parses its JSON
 * payload. The malformed case bypasses request and checks only the logged metrics.
 */
package com.amazon.diode.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.amazon.diode.Host;
import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.minerva.client.api.AmazonMinerva;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A client binds AnalysisService through the context and talks to it with Messages, as another
 * app on the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisServiceTest {
    private Application app;
    /**
     * Set only in onServiceConnected and null until the binding completes, so send cannot be used
     * until setUp's wait succeeds.
     */
    private Messenger service;
    /** Replies received on the main looper. */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Copies the message because the looper recycles the original after handleMessage
            // returns; a stored reference would later hold cleared fields.
            replies.add(Message.obtain(message));
        }
    });

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // Robolectric hands a bound client only the binder registered for the component: it is
        // the one the service's own onBind returns.
        final Intent intent = new Intent(app, AnalysisService.class);
        final IBinder binder = Robolectric.buildService(AnalysisService.class, intent).create().get()
                .onBind(intent);
        // Without this registration the shadow bindService has no binder to hand to the connection
        // below.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        assertTrue(app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder boundBinder) {
                service = new Messenger(boundBinder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        // bindService returns at once, but the connection callback runs later on the main looper,
        // so the test polls up to 5000 ms for service to be set.
        assertTrue(Host.waitFor(() -> service != null, 5_000));
    }

    private void send(Bundle data) throws Exception {
        // Requests go out with what 1; request then asserts that the reply comes back with what 2.
        final Message message = Message.obtain(null, 1);
        // Carries the main-looper Messenger so the service's reply lands in replies.
        message.replyTo = replyTo;
        message.setData(data);
        service.send(message);
    }

    /**
     * Sends a well-formed request and returns the single reply's AnalyzerResponse. The threads the
     * request started must have ended by then.
     */
    private JSONObject request(String command) throws Exception {
        // Cleared so that a reply left from an earlier call cannot satisfy the waits below.
        replies.clear();
        // Snapshot of the live threads; after the reply, every live thread must already be in this
        // set, which shows the threads the request started have finished.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        final Bundle data = new Bundle();
        data.putInt("EXTRA_API_VERSION", 1);
        data.putString("EXTRA_ANALYZER_COMMAND", command);
        send(data);
        assertTrue(Host.waitFor(() -> !replies.isEmpty(), 30_000));
        // Waits a further 300 ms and fails if a second reply turns up in that time.
        assertFalse("one reply only", Host.waitFor(() -> replies.size() > 1, 300));
        assertTrue("request threads end", Host.waitFor(
                () -> before.containsAll(Thread.getAllStackTraces().keySet()), 2_000));
        assertEquals(2, replies.get(0).what);
        return new JSONObject(replies.get(0).getData().getString("EXTRA_ANALYZER_RESPONSE"));
    }

    @Test
    public void twoResourcesGetTheFastAnalyzersInferences() throws Exception {
        final JSONObject response = request(
                "{\"requestId\":\"r1\",\"args\":{\"resources\":[\"SystemInfo\",\"Storage\"]}}");

        assertEquals("r1", response.getString("requestId"));
        assertEquals("Analysis", response.getString("responseType"));
        assertEquals(Host.SERIAL, response.getString("dsn"));
        final JSONObject supported = response.getJSONObject("supportedResources");
        // Exactly the two requested resources are listed, each mapped to an array of analyzer
        // names.
        assertEquals(2, supported.length());
        assertTrue(supported.getJSONArray("Storage").toString().contains("InternalStorageAnalyzer"));
        final JSONObject inferences = response.getJSONObject("inferenceResults");
        assertTrue(inferences.has("InternalStorageAnalyzer"));
        assertTrue(inferences.has("SystemInfoAnalyzer"));
    }

    @Test
    public void requestWithoutArgsRunsAllFastAnalyzers() throws Exception {
        final JSONObject response = request("{\"requestId\":\"r2\"}");

        assertEquals("r2", response.getString("requestId"));
        assertEquals("Analysis", response.getString("responseType"));
        // With no args, more resources are reported than the two a request can name explicitly.
        assertTrue(response.getJSONObject("supportedResources").length() > 2);
        assertTrue(response.getJSONObject("inferenceResults").has("InternalStorageAnalyzer"));
    }

    @Test
    public void unknownResourceOrUnsupportedDeviceGetsTheErrorResponse() throws Exception {
        JSONObject response = request("{\"requestId\":\"r3\",\"args\":{\"resources\":[\"NoSuch\"]}}");
        assertEquals("Error", response.getString("responseType"));
        // An unknown resource gives an Error response with errorCode 2, the same code the
        // unsupported device gets below.
        assertEquals(2, response.getInt("errorCode"));

        // The config held by the app lists this device type as unsupported.
        final JSONObject config = new JSONObject(ArcusConfiguration.DEFAULT_ARCUS_CONFIG);
        config.getJSONObject("globalAnalysisConfig").put("unSupportedDeviceTypes",
                new org.json.JSONArray().put("A2GFL5ZMWNE0PX"));
        // Replaces the static configuration the app reads, so the next request sees this device
        // type listed as unsupported.
        ArcusConfiguration.configurationJSON = config;
        response = request("{\"requestId\":\"r4\",\"args\":{\"resources\":[\"Storage\"]}}");
        assertEquals("r4", response.getString("requestId"));
        assertEquals("Error", response.getString("responseType"));
        assertEquals(2, response.getInt("errorCode"));
        // The edited config still parses, so no invalid-config metric is logged and the error
        // comes from the device check.
        assertFalse(counted("InvalidGlobalAnalysisConfig"));
    }

    @Test
    public void malformedBundleGetsNoReplyAndIsCounted() throws Exception {
        final Bundle noVersion = new Bundle();
        noVersion.putString("EXTRA_ANALYZER_COMMAND", "{\"requestId\":\"r5\"}");
        send(noVersion);
        final Bundle badCommand = new Bundle();
        badCommand.putInt("EXTRA_API_VERSION", 1);
        badCommand.putString("EXTRA_ANALYZER_COMMAND", "{not json");
        send(badCommand);

        // Neither bundle is answered, so the test waits for both metric log lines instead of a
        // reply.
        assertTrue(Host.waitFor(() -> counted("BadNewAnalysisRequest_MissingApiVersion")
                && counted("BadNewAnalysisRequest_InvalidAnalyzerCommand"), 5_000));
        // Then allows a further second for a stray reply, which must not arrive.
        assertFalse(Host.waitFor(() -> !replies.isEmpty(), 1_000));
    }

    /**
     * Looks under the metrics client's log tag for "Metric=<name>," with its trailing comma, so
     * that a name which is a prefix of a longer metric name does not match it.
     */
    private static boolean counted(String metric) {
        return ShadowLog.getLogsForTag(AmazonMinerva.TAG).stream()
                .anyMatch(item -> item.msg.contains("Metric=" + metric + ","));
    }
}
