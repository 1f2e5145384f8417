/*
 * Reads the current Wi-Fi connection and the latest scan results and publishes one
 * WIFI_CONNECTION_INFO inference. Its metadata holds a partial SSID hash, the SSID length, the
 * count of distinct SSIDs seen, the link speed, and the capabilities and Wi-Fi standard of the
 * access point in use. analyze wraps this object as the provider of a new PublisherImpl; provide
 * does the work with a fresh wifi manager on each run. A NoSuchAlgorithmException is only logged,
 * so the subscriber then receives neither a value, a completion nor an error.
 */
package com.amazon.diode.analyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.Log;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.inferences.NetworkInferences;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.utils.SdkVersionUtils;
import com.amazon.diode.utils.WifiUtils;
import com.amazon.diode.wifiManager.DiodeWifiManager;
import com.amazon.diode.wifiManager.DiodeWifiManagerImp;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.json.JSONObject;

/**
 * An {@link Analyzer} that retrieves extended WiFi information
 * {@link NetworkInferences} to gather inferences about a device
 */
public class WifiInfoAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String TAG = WifiInfoAnalyzer.class.getName();

    public static final String VERSION = "v0.1";
    public static final String NAME = "WifiInfoAnalyzer";
    public static final String RESOURCE = "Network";
    /**
     * Shared by the factory, getInfo and the per-run metrics recorder.
     */
    @NonNull
    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);
    public final @NonNull Context context;

    public WifiInfoAnalyzer(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * The factory's getInfo uses the static INFO without building an analyzer.
     */
    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(final Context context) {
                return new WifiInfoAnalyzer(context);
            }

            @Override
            public @NonNull AnalyzerInfo getInfo() {
                return WifiInfoAnalyzer.INFO;
            }
        };
    }

    @NonNull
    @Override
    public IPublisher<InferenceDetails> analyze(final AnalyzerTriggerType analyzerTriggerType,
                                                final Map<String, List<String>> parameters) {
        // Trigger type and parameters are ignored; each call yields a new publisher.
        return new PublisherImpl<InferenceDetails>().withProvider(this);
    }

    /**
     * Public and overridable, so another DiodeWifiManager can be supplied; provide calls it once
     * per run.
     */
    public DiodeWifiManager getAmazonWifiManagerInstance() {
        return new DiodeWifiManagerImp(context);
    }

    @NonNull
    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    @NonNull
    @Override
    public String getName() {
        return WifiInfoAnalyzer.NAME;
    }

    /**
     * NewApi lint is suppressed because of the getWifiStandard call, which is made only when
     * SdkVersionUtils.canUseWifiInfoGetWifiStandard returns true.
     */
    @Override
    @SuppressLint("NewApi")
    public void provide(@NonNull final ISubscriber<InferenceDetails> subscriber) {
        // Created per run and tagged with this analyzer's INFO.
        final DiodeMetricsRecorder metricsRecorder = new DiodeMetricsRecorder(context, getInfo());
        Log.i(TAG, "Getting extended wifi connection info");

        try {
            DiodeWifiManager wifiManager = getAmazonWifiManagerInstance();
            // On Android, getSSID wraps a UTF-8 name in double quotes, which is why the match
            // below adds quotes to scanResult.SSID; the length then counts the quotes too, so a
            // network named home gives 6.
            String currentSsid = wifiManager.getConnectionInfo().getSSID();
            // set the currentSSIDHash
            String currentSsidHash = WifiUtils.convertSSIDToPartialHash(currentSsid);
            // set the currentSsidLen
            int currentSSIDLen = currentSsid.length();

            // set the unique SSID counts
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // The set drops repeated names, so scan results for a, a and b on three access points
            // give a count of 2.
            final Set<String> uniqueSsids = new HashSet<>();
            for (final ScanResult scanResult : scanResults) uniqueSsids.add(scanResult.SSID);
            int uniqueSSIDCount = uniqueSsids.size();

            // WifiInfo::getLinkSpeed is used to determine the phy rate
            String wifiPhyRate = wifiManager.getConnectionInfo().getLinkSpeed() + " Mbps";

            // set the currentSSID capabilities and wifi standard
            int wifiStandard = WifiUtils.WifiStandard.WIFI_STANDARD_UNKNOWN.getStandard();
            // If no scan result matches, the capabilities stay empty and the standard stays
            // unknown.
            String currentSsidCapabilities = "";
            // If this is null and a scan result's SSID matches, the equals call below throws and
            // the run ends through onError.
            String bssid = wifiManager.getConnectionInfo().getBSSID();
            for (final ScanResult scanResult : scanResults) {
                // Both SSID and BSSID must match, so the capabilities come from the access point
                // actually joined rather than another one with the same name; the first match ends
                // the loop.
                if (currentSsid.equals("\"" + scanResult.SSID + "\"") && bssid.equals(scanResult.BSSID)) {
                    currentSsidCapabilities = scanResult.capabilities;
                    // depending on the sdk version we may be able to get the ScanResult's WifiStandard, if available we populate the int value.
                    if (SdkVersionUtils.canUseWifiInfoGetWifiStandard()) {
                        wifiStandard = scanResult.getWifiStandard();
                    }
                    break;
                }
            }

            // Every value, numbers included, is stored as a string, and the int standard is turned
            // into text by WifiUtils.getWifiStandardString.
            final Map<String, String> networkInfoMetadata = new HashMap<>();
            networkInfoMetadata.put(NetworkInferences.CURRENT_SSID_HASH_STR, currentSsidHash);
            networkInfoMetadata.put(NetworkInferences.CURRENT_SSID_LEN_INT, String.valueOf(currentSSIDLen));
            networkInfoMetadata.put(NetworkInferences.UNIQUE_SSID_COUNT_INT, String.valueOf(uniqueSSIDCount));
            networkInfoMetadata.put(NetworkInferences.WIFI_CAPABILITIES_STR, currentSsidCapabilities);
            networkInfoMetadata.put(NetworkInferences.WIFI_PHY_RATE_STR, wifiPhyRate);
            networkInfoMetadata.put(NetworkInferences.WIFI_STANDARD_STR, WifiUtils.getWifiStandardString(wifiStandard));

            final InferenceDetails wifiInfoInference = InferenceDetails.builder()
                    .code("WIFI_CONNECTION_INFO")
                    .metadata(new JSONObject(networkInfoMetadata).toString())
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.INFO)
                    .build();

            // The value is emitted before it is recorded, then completion is signalled and
            // recorded.
            subscriber.onNext(getSubscription(), wifiInfoInference);
            metricsRecorder.recordValue(wifiInfoInference);
            subscriber.onCompleted();
            metricsRecorder.recordCompletion();
        } catch (final NoSuchAlgorithmException nsae) {
            Log.i(TAG, "Error hashing the SSID value", nsae);
        } catch (final Exception e) {
            Log.e(TAG, "Error getting Extended Wifi Connection Info", e);
            subscriber.onError(e);
            metricsRecorder.recordError(e);
        }
    }
}
