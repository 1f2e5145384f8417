/*
 * Gathers the DHCP lease time, both DNS servers and the public IP address into one NETWORK_INFO
 * inference and hands it to a subscriber. analyze collects nothing itself: it wraps this object as
 * the provider of a new PublisherImpl, and the data is read only when provide is called with a
 * subscriber. Each provide run builds its own wifi manager and metrics recorder, so runs share
 * nothing but the context. A run ends either with one value followed by completion, or with only
 * an error.
 */
package com.amazon.diode.analyzer;

import android.content.Context;
import android.util.Log;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.inferences.NetworkInferences;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.utils.NetworkUtils;
import com.amazon.diode.wifiManager.DiodeWifiManager;
import com.amazon.diode.wifiManager.DiodeWifiManagerImp;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.json.JSONObject;

/**
 * An {@link Analyzer} that retrieves extended network information
 * {@link NetworkInferences} to gather inferences about a device
 */
public class NetworkDiagAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String TAG = NetworkDiagAnalyzer.class.getName();

    public static final String VERSION = "v0.1";
    public static final String NAME = "NetworkDiagAnalyzer";
    public static final String RESOURCE = "Network";
    /**
     * The factory's getInfo, this class's getInfo and the metrics recorder in provide all use this
     * one instance, so they report the same name, version and resource.
     */
    @NonNull
    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);
    /**
     * Used on every provide run to build the wifi manager and the metrics recorder.
     */
    public final @NonNull Context context;

    public NetworkDiagAnalyzer(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * Each call returns a new anonymous factory whose getInfo answers from the static INFO without
     * creating an analyzer.
     */
    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(final Context context) {
                return new NetworkDiagAnalyzer(context);
            }

            @Override
            public @NonNull AnalyzerInfo getInfo() {
                return NetworkDiagAnalyzer.INFO;
            }
        };
    }

    @NonNull
    @Override
    public IPublisher<InferenceDetails> analyze(final AnalyzerTriggerType analyzerTriggerType,
                                                final Map<String, List<String>> parameters) {
        // The trigger type and parameters are ignored, and every call builds a new publisher.
        return new PublisherImpl<InferenceDetails>().withProvider(this);
    }

    /**
     * Returns a new manager on each call and is public and overridable, so a different
     * DiodeWifiManager can be supplied; provide calls it once per run.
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
        return NetworkDiagAnalyzer.NAME;
    }

    @Override
    public void provide(@NonNull final ISubscriber<InferenceDetails> subscriber) {
        // Created per run, so each run's value, completion or error is recorded against this
        // analyzer's INFO.
        final DiodeMetricsRecorder metricsRecorder = new DiodeMetricsRecorder(context, getInfo());
        Log.i(TAG, "Getting extended networking info");

        try {
            // to get the dns values we rely on the DhcpInfo from the WifiManager
            DiodeWifiManager wifiManager = getAmazonWifiManagerInstance();
            // Every value is stored as a string, so a lease of 86400 appears in the JSON as
            // "86400", not as a number.
            final Map<String, String> metadata = new HashMap<>();
            // getDhcpInfo is called once per field; dns1 and dns2 are int-packed addresses that
            // formatIpAddress turns into text.
            metadata.put(NetworkInferences.DHCP_LEASE_TIME_SECONDS_INT, String.valueOf(wifiManager.getDhcpInfo().leaseDuration));
            metadata.put(NetworkInferences.DNS_SERVER_1_STR, NetworkUtils.formatIpAddress(wifiManager.getDhcpInfo().dns1));
            metadata.put(NetworkInferences.DNS_SERVER_2_STR, NetworkUtils.formatIpAddress(wifiManager.getDhcpInfo().dns2));
            // retrieve the publicIpAddress
            String publicIpAddress = NetworkUtils.getPublicIpAddress();
            metadata.put(NetworkInferences.PUBLIC_IP_ADDRESS_STR, publicIpAddress);

            final InferenceDetails inferenceDetails = InferenceDetails.builder()
                    .code("NETWORK_INFO")
                    .metadata(new JSONObject(metadata).toString())
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.INFO)
                    .build();

            // The subscriber gets the value before it is recorded, then completion is signalled
            // and recorded, in that order.
            subscriber.onNext(getSubscription(), inferenceDetails);
            metricsRecorder.recordValue(inferenceDetails);
            subscriber.onCompleted();
            metricsRecorder.recordCompletion();
        } catch (Exception e) {
            Log.e(TAG, "Error getting Extended Network Info", e);
            subscriber.onError(e);
            metricsRecorder.recordError(e);
        }
    }
}
