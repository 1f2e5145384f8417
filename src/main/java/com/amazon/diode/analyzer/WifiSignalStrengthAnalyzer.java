/*
 * Measures the current Wi-Fi signal and emits one strength inference per analysis run. provide
 * gets a DiodeWifiManager, parses the RSSI, converts it to a bar count, and adds SNR when a noise
 * reading exists. sendSignal then maps the bar count to a code and severity and attaches the
 * readings as JSON metadata. When any of these steps throws, a WIFI_SIGNAL_STRENGTH_UNKNOWN
 * inference is emitted instead, and either way the subscriber is completed and completion is
 * recorded. analyze only wraps this object in a publisher, so nothing is computed until
 * subscription.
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
import com.amazon.diode.wifiManager.DiodeWifiManager;
import com.amazon.diode.wifiManager.DiodeWifiManagerImp;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WifiSignalStrengthAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {

    public static final String TAG = WifiSignalStrengthAnalyzer.class.getCanonicalName();

    public static final String VERSION = "v0.1";

    public static final String RESOURCE = "Network";

    public static final String NAME = WifiSignalStrengthAnalyzer.class.getSimpleName();

    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);

    /**
     * Passed as the level count to calculateSignalLevel; the bar switch below has cases for the
     * values 0 through 5.
     */
    public static final Integer BAR_LEVELS = 6;

    public final Context context;

    public WifiSignalStrengthAnalyzer(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
    }

    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(final Context context) {
                return new WifiSignalStrengthAnalyzer(context);
            }

            @Override
            public AnalyzerInfo getInfo() {
                return INFO;
            }
        };
    }

    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Maps the bar count to a code and severity, with fewer bars giving a higher severity, and
     * levels 4 and 5 both map to WIFI_SIGNAL_STRENGTH_EXCELLENT.
     */
    private InferenceDetails getInferenceDetailsFromBars(final Integer bars, final String metadata) {
        String code;
        Severity severity;

        switch(bars) {
            case 0:
                code = "WIFI_SIGNAL_STRENGTH_POOREST";
                severity = Severity.CRITICAL;
                break;
            case 1:
                code = "WIFI_SIGNAL_STRENGTH_POOR";
                severity = Severity.MAJOR;
                break;
            case 2:
                code = "WIFI_SIGNAL_STRENGTH_FAIR";
                severity = Severity.WARNING;
                break;
            case 3:
                code = "WIFI_SIGNAL_STRENGTH_GOOD";
                severity = Severity.INFO;
                break;
            case 4:
            case 5:
                code = "WIFI_SIGNAL_STRENGTH_EXCELLENT";
                severity = Severity.INFO;
                break;
            default:
                code = "WIFI_SIGNAL_STRENGTH_POOREST";
                severity = Severity.INFO;
                Log.e(TAG, "Unexpected RSSI level");
                break;
        }

        // build inference details
        return InferenceDetails.builder()
                .code(code)
                .metadata(metadata)
                .timestamp(System.currentTimeMillis())
                .severity(severity)
                .build();
    }

    /**
     * Sends exactly one inference to the subscriber and records the same object in metrics, so the
     * emitted and recorded values match.
     */
    private void sendSignal(final ISubscriber<InferenceDetails> subscriber,
                            final HashMap<String, Integer> metadata,
                            final DiodeMetricsRecorder metricsRecorder) {
        // create json from hashmap
        JSONObject jsonFromHashMap = new JSONObject(metadata);

        // get related inference
        final Integer bars = metadata.get(NetworkInferences.BARS_INT);
        // The metadata JSON holds every entry of the map, so SNR appears in it only when provide
        // added it.
        final InferenceDetails report = getInferenceDetailsFromBars(bars, jsonFromHashMap.toString());

        subscriber.onNext(getSubscription(), report);
        metricsRecorder.recordValue(report);
    }

    /**
     * Provide InferenceDetails
     * @param subscriber the single subscriber to this operator
     */
    @Override
    public void provide(final ISubscriber<InferenceDetails> subscriber) {
        // A new recorder is made for each run, so completion is recorded per analysis.
        final DiodeMetricsRecorder metricsRecorder = new DiodeMetricsRecorder(context, getInfo());
        try{
            // retrieve DiodeWifiManager
            final DiodeWifiManager amazonWifiManager = getAmazonWifiManagerInstance();
            // Integer.parseInt throws on a non-numeric RSSI string, which sends control to the
            // catch block.
            final Integer rssi = Integer.parseInt(amazonWifiManager.getRSSI());

            // get bars
            final Integer bars =  amazonWifiManager.calculateSignalLevel(rssi, BAR_LEVELS);

            // put rssi & bars into a hashMap
            final HashMap<String, Integer> metadata = new HashMap<>();
            metadata.put(NetworkInferences.RSSI_INT, rssi);
            metadata.put(NetworkInferences.BARS_INT, bars);

            // Calculate if we have SNR
            if (!amazonWifiManager.getNoise().isEmpty()) {
                // Example: with RSSI -60 and noise -90, SNR is -60 - (-90) = 30; an empty noise
                // string means no SNR entry is added.
                final Integer noise =  Integer.parseInt(amazonWifiManager.getNoise());
                final Integer snr = rssi - noise;
                metadata.put(NetworkInferences.SNR_INT, snr);
            }

            // send rssi and bars
            sendSignal(subscriber, metadata, metricsRecorder);

            // success and complete
            subscriber.onCompleted();
            metricsRecorder.recordCompletion();
        } catch (Exception e){
            // Any exception in the steps above ends up here, and the subscriber still gets an
            // inference followed by completion.
            Log.w(TAG, "Error getting bars from RSSI", e);

            // report unknown inference
            final InferenceDetails report = InferenceDetails.builder()
                    .code("WIFI_SIGNAL_STRENGTH_UNKNOWN")
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.UNKNOWN)
                    .build();
            subscriber.onNext(getSubscription(), report);
            metricsRecorder.recordValue(report);

            // complete
            subscriber.onCompleted();
            metricsRecorder.recordCompletion();
        }
    }

    @Override
    public IPublisher<InferenceDetails> analyze(final AnalyzerTriggerType analysisTriggerType,
                                                final Map<String, List<String>> options) {
        // The trigger type and options are not read; each subscription runs provide again and
        // takes a fresh measurement.
        return new PublisherImpl<InferenceDetails>()
                .withProvider(this);
    }

    /**
     * Builds a new manager from the stored context on each call; provide calls it once per run.
     */
    public DiodeWifiManager getAmazonWifiManagerInstance() {
        return new DiodeWifiManagerImp(context);
    }
}
