/*
 * Turns unified network broadcasts into network recommendations, saves them, and later hands the
 * saved list to analysis subscribers. onReceive checks the action and both extras, maps the reason
 * code and SSID-change flag to one or two InferenceDetails in makeTtsInferences, and
 * saveAnalysisResult writes them as one JSON array to the store named by INFERENCE_STORE_NAME.
 * When the analyzer runs, analyze returns a publisher backed by this object, and provide reads the
 * newest saved array back and emits each entry. The receiver instance and the factory-built
 * instance share no fields, so the saved array in that store is the only link between the receive
 * and analyze paths.
 */
package com.amazon.diode.analyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.events.EventSaverService;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.AnalyzerRunStatus;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.store.ElementStoreProvider;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.PublisherImpl;
import com.amazon.reactive.Subscription;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Broadcast receiver to listen to unifed network event message.
 * Action amazon.net.UNIFIED_NETWORK, extras reason and ssidChange.
 * Process event and generate corresponding recommendations for each reason.
 *
 * List of reason codes and corresponding inference mappings.
 * 1:  Internet connected - Generate INTERNET_REACHABLE.
 * 2:  Password incorrect - Generate WIFI_PASSWORD_UPDATE_RECOMMENDED MAJOR.
 * 3:  Short term disconnect. If SSID changes - Generate WIFI_PASSWORD_UPDATE_RECOMMENDED MAJOR.
 *     Otherwise - Generate INTERNET_STATE_UNKNOWN.
 * 4:  Long term disconnect. If SSID changes - Generate WIFI_PASSWORD_UPDATE_RECOMMENDED MAJOR.
 *     Otherwise - Generate DEVICE_RESTART_RECOMMENDED, WIFI_ROUTER_RESTART_RECOMMENDED MAJOR.
 * 6:  Long term internet unreachable. Generate WIFI_ROUTER_RESTART_RECOMMENDED MAJOR.
 * Any other reason - Generate INTERNET_STATE_UNKNOWN.
 */

public class TtsAnalyzer extends BroadcastReceiver implements IPublisher.IDataProvider<InferenceDetails>, Analyzer {

    public static final String TAG = TtsAnalyzer.class.getCanonicalName();

    public static final String VERSION = "v0.1";

    public static final String RESOURCE = "TTS";

    public static final String NAME = TtsAnalyzer.class.getSimpleName();

    public static final String INFERENCE_STORE_NAME = NAME + "_Inferences";

    /**
     * Shared by getInfo, the factory's getInfo and each DiodeMetricsRecorder built here, so
     * metrics and registration report the same name, version and resource.
     */
    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);

    /**
     * Created on first use by getSubscription and then reused, so every inference emitted by
     * provide carries the same subscription.
     */
    public ISubscription subscription;

    /**
     * One mapper serves both writing in saveAnalysisResult and reading in getLastAnalysisResult,
     * so both sides use the same JSON shape.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper(null, null, null);

    // variables to process network state
    public static final String TTS_ACTION = "amazon.net.UNIFIED_NETWORK";
    public static final String TTS_REASON = "reason";
    public static final String SSID_CHANGED = "ssidChange";

    // unified network event reason code
    public static final int NET_UNIFIED_CONNECTED = 1;
    public static final int NET_UNIFIED_BAD_PASSWORD = 2;
    public static final int NET_UNIFIED_SHORT_DISCONNECT = 3;
    public static final int NET_UNIFIED_LONG_DISCONNECT = 4;
    public static final int NET_UNIFIED_INET_LONG_UNREACHABLE = 6;

    public Context context;

    public AnalyzerTriggerType analysisTriggerType;

    /**
     * Android needs a public no-argument constructor to create a receiver declared in the
     * manifest. context stays null here until onReceive sets it.
     */
    public TtsAnalyzer() { }
    /**
     * Used by the factory; context must be non-null because every store call reads this field.
     */
    public TtsAnalyzer(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
    }

    static {
        // Lets getLastAnalysisResult read saved JSON that has fields InferenceDetails does not
        // declare, instead of failing on them.
        MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * Each inference gets the current wall-clock time and a SUCCESS status; only the code and
     * severity come from the caller.
     */
    private InferenceDetails buildInference(final String code, final Severity severity) {
        Log.i(TAG, "Generating inference " + code);
        return InferenceDetails.builder()
                .code(code)
                .status(AnalyzerRunStatus.SUCCESS)
                .timestamp(System.currentTimeMillis())
                .severity(severity)
                .build();
    }

    /**
     * Called only after a failed save; the name and numeric arguments match those used when
     * reading, so the same store is emptied, and errors here are logged rather than thrown.
     */
    private void clearStore() {
        try {
            Log.i(TAG, "Clearing inference store");
            ElementStoreProvider.getEventStoreForClient(
                    INFERENCE_STORE_NAME, context, 4096, 1).clear();
        } catch (Exception e) {
            Log.e(TAG, "Error clearing inference store", e);
        }
    }

    /**
     * The factory builds the context-holding instance used for analysis; the manifest-created
     * receiver comes from the no-argument constructor instead.
     */
    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(final Context context) {
                return new TtsAnalyzer(context);
            }

            @Override
            public AnalyzerInfo getInfo() {
                return INFO;
            }
        };
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Returns the most recently saved inference array, or an empty list when the store is empty or
     * reading fails, so provide can always iterate.
     */
    private List<InferenceDetails> getLastAnalysisResult(final MetricsRecorder metricsRecorder) {
        if (metricsRecorder == null) {
            throw new IllegalArgumentException("metricsRecorder is null");
        }

        try {
            // The result of peek is read as a list whose last element holds a byte array of the
            // saved JSON.
            final List<?> result = ElementStoreProvider.getEventStoreForClient(
                    INFERENCE_STORE_NAME, context, 4096, 1).peek(1, false);
            if (!result.isEmpty()) {
                return MAPPER.readValue(
                        (byte[]) result.get(result.size() - 1),
                        new TypeReference<List<InferenceDetails>>() {});
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting last analysis result for analyzer", e);
            // The metric name includes the exception's simple class name, so different failure
            // kinds are counted separately.
            metricsRecorder.recordCount(TAG,
                    NAME.concat("_GetLastAnalysisResultFailed_")
                            .concat(e.getClass().getSimpleName()));
        }

        return Collections.emptyList();
    }

    /**
     * Makes inference from network events
     */
    private List<InferenceDetails> makeTtsInferences(final Integer type, final Boolean ssidChanged) {
        // A new list is built on each call, and it always holds at least one entry because every
        // branch adds one.
        List<InferenceDetails> infList = new ArrayList<>();
        // The reason code is unboxed here; ssidChanged is unboxed only in the short and long
        // disconnect branches.
        switch (type) {
            case NET_UNIFIED_BAD_PASSWORD:
                infList.add(buildInference("WIFI_PASSWORD_UPDATE_RECOMMENDED", Severity.MAJOR));
                break;
            case NET_UNIFIED_CONNECTED:
                infList.add(buildInference("INTERNET_REACHABLE", Severity.INFO));
                break;
            case NET_UNIFIED_SHORT_DISCONNECT:
                if (ssidChanged) {
                    infList.add(buildInference("WIFI_PASSWORD_UPDATE_RECOMMENDED", Severity.MAJOR));
                } else {
                    infList.add(buildInference("INTERNET_STATE_UNKNOWN", Severity.INFO));
                }
                break;
            // Example: reason 4 with ssidChange false adds DEVICE_RESTART_RECOMMENDED and then
            // WIFI_ROUTER_RESTART_RECOMMENDED, both MAJOR, in that order, and they are saved
            // together as one array.
            case NET_UNIFIED_LONG_DISCONNECT:
                if (ssidChanged) {
                    infList.add(buildInference("WIFI_PASSWORD_UPDATE_RECOMMENDED", Severity.MAJOR));
                } else {
                    infList.add(buildInference("DEVICE_RESTART_RECOMMENDED", Severity.MAJOR));
                    infList.add(buildInference("WIFI_ROUTER_RESTART_RECOMMENDED", Severity.MAJOR));
                }
                break;
            case NET_UNIFIED_INET_LONG_UNREACHABLE:
                infList.add(buildInference("WIFI_ROUTER_RESTART_RECOMMENDED", Severity.MAJOR));
                break;
            // Any code without a case, such as 5, ends here and yields a single
            // INTERNET_STATE_UNKNOWN at INFO severity.
            default:
                infList.add(buildInference("INTERNET_STATE_UNKNOWN", Severity.INFO));
                break;
        }
        return infList;
    }

    /**
     * Saves the whole list as one JSON string so provide can later restore it in a single read.
     */
    private void saveAnalysisResult(final List<InferenceDetails> inferenceDetails,
                                    final MetricsRecorder metricsRecorder) {
        if (inferenceDetails == null) {
            throw new IllegalArgumentException("inferenceDetails is null");
        }
        if (metricsRecorder == null) {
            throw new IllegalArgumentException("metricsRecorder is null");
        }

        try {
            final String inferenceString = MAPPER.writeValueAsString(inferenceDetails);
            Log.i(TAG, "Saving inference: " + inferenceString);
            EventSaverService.save(context, INFERENCE_STORE_NAME, inferenceString,
                    4096, 1);
        } catch (Exception e) {
            Log.e(TAG, "Error saving analysis result for analyzer", e);
            // A failed save is counted and then the store is cleared, so a later provide sees no
            // inferences rather than an older run's result.
            metricsRecorder.recordCount(TAG,
                    NAME.concat("_SaveAnalysisResultFailed"));
            clearStore();
        }
    }

    @Override
    public IPublisher<InferenceDetails> analyze(final AnalyzerTriggerType analysisTriggerType,
                                                final Map<String, List<String>> options) {
        // The trigger type is kept on this instance; the returned publisher pulls data through
        // provide when it is subscribed.
        this.analysisTriggerType = analysisTriggerType;
        return new PublisherImpl<InferenceDetails>()
                .withProvider(this);
    }

    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    @Override
    public ISubscription getSubscription() {
        if (subscription == null) {
            subscription = new Subscription(this.getName());
        }
        return subscription;
    }

    /**
     * Runs for each broadcast: it validates the broadcast, builds inferences and saves them, and
     * emits nothing to subscribers directly.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (intent == null) {
            throw new IllegalArgumentException("intent is null");
        }
        final DiodeMetricsRecorder metricsRecorder = new DiodeMetricsRecorder(
                context, getInfo());
        // Set before any store access because a receiver built with the no-argument constructor
        // starts with a null context.
        this.context = context;

        // Ensure correct action
        if (!TTS_ACTION.equals(intent.getAction())) {
            // A broadcast with any other action is rejected with an exception, not with a metric.
            throw new IllegalArgumentException(
                    String.format("Incorrect action passed to %s. Action %s",
                            TtsAnalyzer.class.getSimpleName(), intent));
        }

        // Both extras must be present; if either is missing, only a metric is recorded and nothing
        // is saved, so the previous saved result stays in place.
        if ((!intent.hasExtra(TTS_REASON)) || (!intent.hasExtra(SSID_CHANGED))) {
            metricsRecorder.recordCount(TAG, "MissingTTSExtraError");
            return;
        }

        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final Integer type = bundle.getInt(TTS_REASON);
            final Boolean ssidChanged = bundle.getBoolean(SSID_CHANGED);
            if(type == null || ssidChanged == null) {
                metricsRecorder.recordCount(TAG, "TTSReasonNullError");
                return;
            }

            Log.i(TAG,
                    String.format("Received unified event reason: %d, ssidChanged: %s",
                            type, String.valueOf(ssidChanged)));

            // The list is saved as the latest result, and provide emits it on the next analysis
            // run.
            final List<InferenceDetails> inferenceDetails = makeTtsInferences(type, ssidChanged);
            saveAnalysisResult(inferenceDetails, metricsRecorder);
        }
    }

    @Override
    public void provide(final ISubscriber<InferenceDetails> subscriber) {
        final DiodeMetricsRecorder metricsRecorder = new
                DiodeMetricsRecorder(context, getInfo());

        for (final InferenceDetails report : getLastAnalysisResult(metricsRecorder)) {
            Log.i(TAG, "Providing inference: " + report.getCode());
            subscriber.onNext(getSubscription(), report);
            metricsRecorder.recordValue(report);
        }
        subscriber.onCompleted();
        metricsRecorder.recordCompletion();
    }
}
