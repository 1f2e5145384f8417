/*
 * Feeds events into a started host app and checks what the analyzers conclude from them. Each test
 * sends broadcasts or changes the network, then runEventSaver runs every EventSaverService start
 * the app recorded, so that the events reach their element stores. analyze then runs a single
 * analyzer through Host and returns its inferences. The intent builders at the bottom supply the
 * extras the receivers read. Analyses drain the stores, so a second analysis only sees what
 * arrived after the first.
 */
package com.amazon.diode.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.amazon.diode.Host;
import com.amazon.diode.analyzer.TtsAnalyzer;
import com.amazon.diode.analyzer.WifiDiagsAnalyzer;
import com.amazon.diode.api.Orchestrator;
import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.registration.Analyzers;
import com.amazon.diode.store.ElementStore;
import com.amazon.diode.store.ElementStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Events reach the running app as broadcasts (or network callbacks), EventSaverService stores
 * them, and the analyzers run through the Orchestrator report from the stores.
 */
@RunWith(RobolectricTestRunner.class)
public class EventCaptureTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.setUp();
    }

    @Test
    public void connectivityChangesAreStoredAndADisconnectIsIntermittent() throws Exception {
        // CONNECTED and then DISCONNECTED on the same Wi-Fi network, one broadcast each.
        app.sendBroadcast(connectivity(NetworkInfo.DetailedState.CONNECTED));
        app.sendBroadcast(connectivity(NetworkInfo.DetailedState.DISCONNECTED));
        runEventSaver();

        final InferenceDetails inference = analyze("ConnectivityChangeAnalyzer").get(0);
        assertEquals("INTERMITTENT_CONNECTIVITY", inference.code);
        final String history = new JSONObject(inference.metadata).getJSONObject("HISTORY").toString();
        // The history holds one entry under a seven-hex-digit key, a list of two single-entry
        // objects mapping a timestamp to a state, "C" first and then "D", for example
        // {"0a1b2c3":[{"5":"C"},{"9":"D"}]}.
        assertTrue(history, history.matches("\\{\"[0-9a-f]{7}\":\\[\\{\"\\d+\":\"C\"},\\{\"\\d+\":\"D\"}]}"));
    }

    @Test
    public void amazonServerEventsAreStoredAndAnUnreachableOneIsIntermittent() throws Exception {
        app.sendBroadcast(amazonConnectivity(true));
        app.sendBroadcast(amazonConnectivity(false));
        runEventSaver();

        final InferenceDetails inference = analyze("AmazonReachabilityAnalyzer").get(0);
        assertEquals("AMAZON_REACHABILITY_INTERMITTENT", inference.code);
        // Both the reachable and the unreachable broadcast are in the history, one entry each.
        assertEquals(2, new JSONObject(inference.metadata).getJSONArray("HISTORY").length());
        // The store was drained by the analysis.
        assertEquals("AMAZON_SERVER_REACHABLE", analyze("AmazonReachabilityAnalyzer").get(0).code);
    }

    @Test
    public void captivePortalAtStartIsStoredAndDetected() throws Exception {
        // The app's start on the default network stored "no captive portal" (X). The network
        // then turns into an unvalidated captive portal (the running app's network callback only
        // notes it) and the app starts again on it.
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkCapabilities captive = ShadowNetworkCapabilities.newInstance();
        shadowOf(captive).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        // The active network now reports the captive portal capability and lacks the validated
        // one.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), captive);
        // Calling setup again stands in for the second app start on the captive network; that
        // start records the network's captive portal state.
        Analyzers.setup(app);
        runEventSaver();

        final InferenceDetails inference = analyze("CaptivePortalAnalyzer").get(0);
        assertEquals("CAPTIVE_PORTAL_DETECTED", inference.code);
        final String history = new JSONObject(inference.metadata).getJSONArray("HISTORY").toString();
        // The state recorded at the first start, "X", comes first, then "N" from the second start,
        // each keyed by a timestamp.
        assertTrue(history, history.matches("\\[\\{\"\\d+\":\"X\"},\\{\"\\d+\":\"N\"}]"));
    }

    @Test
    public void ttsKeepsTheLatestNetworkEventAndReplaysItsRecommendation() throws Exception {
        app.sendBroadcast(tts(TtsAnalyzer.NET_UNIFIED_CONNECTED));
        app.sendBroadcast(tts(TtsAnalyzer.NET_UNIFIED_LONG_DISCONNECT));
        runEventSaver();

        // Only the later LONG_DISCONNECT event is kept, and it gives two recommendations in this
        // order.
        assertEquals(List.of("DEVICE_RESTART_RECOMMENDED", "WIFI_ROUTER_RESTART_RECOMMENDED"),
                analyze("TtsAnalyzer").stream().map(inference -> inference.code).toList());
    }

    @Test
    public void wifiDiagsResultsAreDrainedIntoFiveInferences() throws Exception {
        // Nothing in the app writes this store; results go in as its writer would put them.
        final ElementStore store = ElementStoreProvider.getEventStoreForClient(
                WifiDiagsAnalyzer.WIFI_DIAGS_EVENT_STORE, app);
        // The two records differ in every field: time 1, rssi -45, GOOD, loss 0, latency 30, rx
        // 1000; then time 2, rssi -90, BAD, loss 90, latency 300, rx 5000.
        store.add(wifiDiags(1, "-45", "GOOD_CONNECTION", 0, 30, 1000));
        store.add(wifiDiags(2, "-90", "BAD_CONNECTION", 90, 300, 5000));

        final List<InferenceDetails> inferences = analyze("WifiDiagsAnalyzer");
        assertEquals(List.of("WIFI_SIGNAL_STRENGTH_GOOD", "CONNECTION_STATUS_STATS", "PACKET_STATS",
                "WIFI_LATENCY_STATS", "WIFI_PACKET_LOSS_STATS"),
                inferences.stream().map(inference -> inference.code).toList());
        assertTrue(inferences.get(0).metadata.contains("\"WIFI_HISTORY\":\"AD\""));
        assertTrue(inferences.get(1).metadata.contains("\"WIFI_HISTORY\":\"GB\""));
        // 5000 is the later record's value, not a sum over records, which would be 6000.
        assertEquals("5000", new JSONObject(inferences.get(2).metadata).getString("RX_BYTES"));
        final JSONObject latency = new JSONObject(inferences.get(3).metadata);
        // The minimum and maximum of the two httpLatency values, 30 and 300.
        assertEquals(30, latency.getLong("min"));
        assertEquals(300, latency.getLong("max"));
        assertTrue(inferences.get(4).metadata.contains("\"WIFI_HISTORY\":\"AE\""));
        // The analysis removed every record it read.
        assertEquals(0, store.size());
    }

    @Test
    public void eventsDisabledStoresNothing() throws Exception {
        // The test waits for the start-up load first, so that the load cannot overwrite the
        // configuration set on the next line.
        Host.awaitConfigLoadedAtStart(app);
        // The whole configuration is replaced by one that only turns events off.
        ArcusConfiguration.configurationJSON = new JSONObject("{\"eventsEnabled\":false}");
        app.sendBroadcast(amazonConnectivity(false));
        // The broadcast's and the app start's captive portal record were both handed over.
        assertEquals(2, runEventSaver());

        // EventSaverService ran for both records yet stored neither of them.
        assertEquals(0, ElementStoreProvider.getEventStoreForClient(
                AmazonConnectivityEventReceiver.AMAZON_CONNECTIVITY_EVENT_STORE, app).size());
        assertEquals(0, ElementStoreProvider.getEventStoreForClient(
                CaptivePortalEventManager.CAPTIVE_PORTAL_EVENT_STORE, app).size());
    }

    private static Intent connectivity(NetworkInfo.DetailedState state) {
        // A Wi-Fi NetworkInfo with subtype 0, marked available, whose coarse state follows the
        // detailed one: CONNECTED maps to CONNECTED and anything else to DISCONNECTED.
        final NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0,
                true, state == NetworkInfo.DetailedState.CONNECTED
                        ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The extra info carries the SSID in quotes.
        shadowOf(info).setExtraInfo("\"HomeNet\"");
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityChangeEventReceiver.CONNECTIVITY_INTENT_EXTRA, info);
    }

    private static Intent amazonConnectivity(boolean connected) {
        return new Intent(AmazonConnectivityEventReceiver.AMAZON_CONNECTIVITY_ACTION)
                .putExtra(AmazonConnectivityEventReceiver.AMAZON_CONNECTIVITY_INTENT_EXTRA, connected);
    }

    private static Intent tts(int reason) {
        // The SSID is marked unchanged, so only the reason code sets these events apart.
        return new Intent(TtsAnalyzer.TTS_ACTION).putExtra(TtsAnalyzer.TTS_REASON, reason)
                .putExtra(TtsAnalyzer.SSID_CHANGED, false);
    }

    private static byte[] wifiDiags(long time, String rssi, String status, float loss, long latency,
                                    long rxBytes) {
        // Builds one JSON record as UTF-8 bytes. The float loss goes through %s, so 0 and 90 are
        // written as 0.0 and 90.0, and tx_bytes is always 1.
        return String.format("{\"currSsid\":\"HomeNet\",\"timestamp\":%d,\"signalStrength\":{\"rssi\":\"%s\"},"
                        + "\"connectionStatus\":\"%s\",\"gatewayPingTestPacketLoss\":%s,\"httpLatency\":%d,"
                        + "\"packetStats\":{\"rx_bytes\":%d,\"tx_bytes\":1}}",
                time, rssi, status, loss, latency, rxBytes).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Runs, in order, the EventSaverService starts the app made (Robolectric only records them),
     * each until it stops itself, then destroys it as the system would; returns how many ran. The app's start always made one, for
     * the captive portal state of the network it started on.
     */
    private int runEventSaver() throws Exception {
        // Idling the main looper delivers the pending broadcasts, so every service start they
        // cause is recorded before the loop drains them.
        shadowOf(Looper.getMainLooper()).idle();
        int started = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(EventSaverService.class.getName(), intent.getComponent().getClassName());
            final ServiceController<EventSaverService> service =
                    Robolectric.buildService(EventSaverService.class, intent).create().startCommand(0, 1);
            // Waits up to 5 seconds for the service to call stopSelf, which it does once the event
            // has been handed over.
            assertTrue(Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 5_000));
            // The destroy has to be done by the test because Robolectric does not destroy a
            // service that stops itself.
            service.destroy();
            started++;
        }
        return started;
    }

    /** Runs one analyzer through the Orchestrator as the app's callers do. */
    private List<InferenceDetails> analyze(String analyzer) throws Exception {
        final Host.Run run = Host.analyze(app, analyzer);
        // On failure, the message shows the analysis error as text.
        assertNull(String.valueOf(run.error), run.error);
        return run.values;
    }
}
