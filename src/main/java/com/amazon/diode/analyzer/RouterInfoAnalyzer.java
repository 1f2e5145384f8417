/*
 * Publishes one ROUTER_INFO inference whose metadata is the map from
 * NetworkUtils.retrieveRouterInfo, serialised as a JSON object. analyze only wraps this object as
 * the provider of a new PublisherImpl. provide does the lookup, emits the value and completes,
 * mirroring each step into a DiodeMetricsRecorder created for that run.
 */
package com.amazon.diode.analyzer;

import android.content.Context;
import android.util.Log;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.utils.NetworkUtils;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.json.JSONObject;

/**
 * An {@link Analyzer} that retrieves router information
 * to gather inferences about a device
 */
public class RouterInfoAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String TAG = RouterInfoAnalyzer.class.getName();

    public static final String VERSION = "v0.1";
    public static final String NAME = "RouterInfoAnalyzer";
    public static final String RESOURCE = "Network";
    /**
     * The factory, getInfo and the per-run metrics recorder all report this same instance.
     */
    @NonNull
    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);
    public final @NonNull Context context;

    public RouterInfoAnalyzer(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * The returned factory's getInfo uses the static INFO, so a caller can read the metadata
     * before create builds an analyzer for a context.
     */
    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(final Context context) {
                return new RouterInfoAnalyzer(context);
            }

            @Override
            public @NonNull
            AnalyzerInfo getInfo() {
                return RouterInfoAnalyzer.INFO;
            }
        };
    }

    @NonNull
    @Override
    public IPublisher<InferenceDetails> analyze(final AnalyzerTriggerType analyzerTriggerType,
                                                final Map<String, List<String>> parameters) {
        // The trigger type and parameters play no part; a new publisher with this analyzer as
        // provider is returned each time.
        return new PublisherImpl<InferenceDetails>().withProvider(this);
    }

    @Override
    public @NonNull
    AnalyzerInfo getInfo() {
        return INFO;
    }

    @NonNull
    @Override
    public String getName() {
        return RouterInfoAnalyzer.NAME;
    }

    @Override
    public void provide(@NonNull final ISubscriber<InferenceDetails> subscriber) {
        // A new recorder is built per run, tagged with this analyzer's INFO.
        final DiodeMetricsRecorder metricsRecorder = new DiodeMetricsRecorder(context, getInfo());
        Log.i(TAG, "Getting router info");

        try {
            // The map's keys and values go straight into the JSON metadata with no renaming or
            // filtering.
            Map<String, String> routerInfoMap = NetworkUtils.retrieveRouterInfo();
            final InferenceDetails inferenceDetails = InferenceDetails.builder()
                    .code("ROUTER_INFO")
                    .metadata(new JSONObject(routerInfoMap).toString())
                    .timestamp(System.currentTimeMillis())
                    .severity(Severity.INFO)
                    .build();

            // The value is emitted before it is recorded, and completion is signalled before it is
            // recorded.
            subscriber.onNext(getSubscription(), inferenceDetails);
            metricsRecorder.recordValue(inferenceDetails);
            subscriber.onCompleted();
            metricsRecorder.recordCompletion();
        } catch (Exception e) {
            Log.e(TAG, "Error getting Router Info", e);
            subscriber.onError(e);
            metricsRecorder.recordError(e);
        }
    }
}
