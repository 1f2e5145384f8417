package com.amazon.diode.analysis;

import android.content.Context;
import android.util.Log;

import com.amazon.diode.api.Orchestrator;
import com.amazon.diode.command.AnalyzerCommand;
import com.amazon.diode.metrics.MetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.ErrorCode;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.ResponseType;
import com.amazon.diode.response.AnalyzerResponse;
import com.amazon.diode.utils.Utilities;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.Pair;
import com.amazon.reactive.PublisherImpl;
import com.amazon.reactive.ValueSubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** {@link DataProviderImpl} that runs the analysis on demand. */
public class AnalysisProvider extends DataProviderImpl<AnalyzerResponse> {
    /**
     * The default executor checks its arguments as soon as execute is called. It returns a
     * publisher, and no orchestrator work starts until the provider's provide method runs.
     */
    public static final AnalysisExecutor EXECUTOR;
    public static final String TAG = AnalysisProvider.class.getCanonicalName();

    static {
        // Default implementation of the executor
        EXECUTOR =
                new AnalysisExecutor() {
                    @Override
                    public IPublisher<AnalyzerResponse> execute(final Context applicationContext,
                                                                final MetricsRecorder metrics,
                                                                final AnalyzerCommand analyzerCommand,
                                                                final long rxTimestamp) {
                        if (applicationContext == null) {
                            throw new IllegalArgumentException("applicationContext is null");
                        } else if (metrics == null) {
                            throw new IllegalArgumentException("metrics is null");
                        } else if (analyzerCommand == null) {
                            throw new IllegalArgumentException("analyzerCommand is null");
                        }
                        return new PublisherImpl<AnalyzerResponse>()
                                .withProvider(new AnalysisProvider(applicationContext, metrics, analyzerCommand, rxTimestamp));
                    }
                };
    }

    /**
     * Context used to start the orchestrator and to read device information.
     */
    public final Context applicationContext;
    /**
     * Every count and timing in this class is recorded through this recorder.
     */
    public final MetricsRecorder metrics;
    public final AnalyzerCommand analyzerCommand;
    /**
     * Copied into every response, so the response reports when the command was received.
     */
    public final long rxTimestamp;

    /**
     * Constructor.
     *
     * @param applicationContext application {@link Context}
     * @param metrics {@link MetricsRecorder} used to record the metrics in this class
     * @param analyzerCommand Command describing how the analysis
     * @param rxTimestamp epoch timestamp in milliseconds when the corresponding command was received
     */
    private AnalysisProvider(final Context applicationContext,
                             final MetricsRecorder metrics,
                             final AnalyzerCommand analyzerCommand,
                             final long rxTimestamp) {
        this.applicationContext = applicationContext;
        this.metrics = metrics;
        this.analyzerCommand = analyzerCommand;
        this.rxTimestamp = rxTimestamp;
    }

    /**
     * Get list of analyzers from the command and run the command
     *
     * @param subscriber subscriber used to get back the results
     */
    private void runAnalyzers(final ISubscriber<AnalyzerResponse> subscriber) {
        // Only reached after the registry has loaded and the device has been confirmed as
        // supported.
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }

        // Get the supported analyzers mapped by resource
        final AnalysisUtils.GetAnalyzersResults getAnalyzersResults =
                AnalysisUtils.getAnalyzers(analyzerCommand, AnalysisUtils.SupportedAnalyzerFilter.FAST_ONLY);

        final List<String> analyzerList = getAnalyzersResults.getFastAnalyzerIds();
        // With nothing to run, the orchestrator is never called. The subscriber gets a
        // NO_ANALYZERS error response and then completion.
        if (analyzerList.isEmpty()) {
            Log.e(TAG, "Analyzer list empty, No analyzers in command");
            metrics.recordCount(TAG, "ErrorEmptyAnalyzerList");
            sendError(subscriber);
            return;
        }

        // Run all analyzers in the list and give back the result to the subscriber
        final Orchestrator orchestrator = Orchestrator.getInstance();
        // The command args, including any "resources" entry, are passed to the orchestrator as
        // they are; null args (all analyzers) become an empty map.
        final IPublisher<Pair<String, InferenceDetails>> publisher =
                orchestrator.analyze(applicationContext, analyzerList, AnalyzerTriggerType.ON_DEMAND,
                        analyzerCommand.getArgs() != null ? analyzerCommand.getArgs()
                                : Collections.<String, List<String>>emptyMap());

        // The subscriber keeps the per-resource map so it can repeat it in the final response.
        publisher.subscribe(
                new AnalysisSubscriber(getAnalyzersResults.getSupportedResources(), subscriber));
    }

    /**
     * Send an error to the subscriber. {@link ErrorCode#NO_ANALYZERS}.
     *
     * @param subscriber subscriber to get back to
     */
    private void sendError(final ISubscriber<AnalyzerResponse> subscriber) {
        // Every failure path uses this method: a registry load error, an unsupported device, and
        // an empty analyzer list. All of them report NO_ANALYZERS with an empty resource map.
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }

        final AnalyzerResponse analyzerResponse =
                AnalyzerResponse.builder()
                        .requestId(analyzerCommand.getRequestId())
                        .supportedResources(Collections.<String, List<String>>emptyMap())
                        .triggerType(AnalyzerTriggerType.ON_DEMAND)
                        .directedId(Utilities.getDirectedId(this.applicationContext))
                        .dsn(Utilities.getDeviceSerialNumber(this.applicationContext))
                        .responseType(ResponseType.ERROR)
                        .errorCode(ErrorCode.NO_ANALYZERS.getValue())
                        .rxTimestamp(rxTimestamp)
                        .txTimestamp(System.currentTimeMillis())
                        .build();

        // Errors reach the downstream subscriber as an ERROR response followed by onCompleted,
        // never through onError.
        subscriber.onNext(getSubscription(), analyzerResponse);
        subscriber.onCompleted();
    }

    /**
     * Send the responses back to the subscriber.
     *
     * @param subscriber Subscriber that is expecting to get the response
     * @param supportedResources map of the list of supported analyzers per resource
     * @param inferences inferences received from the orchestrator
     */
    private void sendResponse(
            final ISubscriber<AnalyzerResponse> subscriber,
            final Map<String, List<String>> supportedResources,
            final List<Pair<String, InferenceDetails>> inferences) {
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }
        if (supportedResources == null) {
            throw new IllegalArgumentException("supportedResources is null");
        }
        if (inferences == null) {
            throw new IllegalArgumentException("inferences is null");
        }

        // Inferences are regrouped by the first value of each pair before being sent.
        final AnalyzerResponse analyzerResponse =
                AnalyzerResponse.builder()
                        .requestId(analyzerCommand.getRequestId())
                        .supportedResources(supportedResources)
                        .triggerType(AnalyzerTriggerType.ON_DEMAND)
                        .inferenceResults(AnalysisUtils.collectInferences(inferences))
                        .directedId(Utilities.getDirectedId(this.applicationContext))
                        .dsn(Utilities.getDeviceSerialNumber(this.applicationContext))
                        .responseType(ResponseType.ANALYSIS)
                        .rxTimestamp(rxTimestamp)
                        .txTimestamp(System.currentTimeMillis())
                        .build();

        subscriber.onNext(getSubscription(), analyzerResponse);
        subscriber.onCompleted();
    }

    @Override
    public String getName() {
        // The provider is named by the command's request id.
        return analyzerCommand.getRequestId();
    }

    @Override
    public void provide(final ISubscriber<AnalyzerResponse> subscriber) {
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }

        // The registry must load before the analyzer list is built, because the device-support
        // check reads the loaded registry.
        final Orchestrator orchestrator = Orchestrator.getInstance();

        orchestrator
                .start(applicationContext)
                .subscribe(
                        new ValueSubscriber<JSONObject>() {
                            @Override
                            public void onError(final Exception e) {
                                metrics.recordCount(TAG, "OnDemandLoadRegistryError");
                                sendError(subscriber);
                            }

                            @Override
                            public void onNext(final ISubscription subscription,
                                               final JSONObject registry) {
                                if (!Utilities.isDiodeSupported(applicationContext, registry)) {
                                    sendError(subscriber);
                                    return;
                                }

                                runAnalyzers(subscriber);
                            }
                        });
    }

    /**
     * Subscriber class to the analysis orchestrator. This subscriber is meant to get the analysis
     * results back from the orchestrator and send a merged response to the next subscriber in the
     * chain.
     */
    public class AnalysisSubscriber
            implements ISubscriber<Pair<String, InferenceDetails>> {
        /**
         * List of inferences that have been collected so far or empty if nothing has been collected
         * yet.
         */
        public final List<Pair<String, InferenceDetails>> inferences = new ArrayList<>();
        /** Subscriber to forward the results once the work has been completed */
        public final ISubscriber<AnalyzerResponse> downstreamSubscriber;
        /** List of supported analyzers per resource. */
        public final Map<String, List<String>> supportedResources;

        /**
         * Constructor.
         *
         * @param supportedResources list of supported analyzers mapped by resources
         * @param downstreamSubscriber Subscriber to forward the results once the work has been completed
         */
        public AnalysisSubscriber(final Map<String, List<String>> supportedResources,
                                  final ISubscriber<AnalyzerResponse> downstreamSubscriber) {
            // Holds every pair received so far, so both completion and error can send one merged
            // response.
            this.supportedResources = supportedResources;
            this.downstreamSubscriber = downstreamSubscriber;
        }

        @Override
        public void onCompleted() {
            // A normal finish sends one ANALYSIS response containing everything collected.
            metrics.recordCountAndTime(TAG, "AnalysisCompletedSuccessfully");

            sendResponse(downstreamSubscriber, supportedResources, inferences);
        }

        @Override
        public void onError(final Exception error) {
            metrics.recordCountAndTime(TAG, "ErrorOccurredAnalysisFailed");
            // A failure still sends an ANALYSIS response: the partial results plus one error
            // inference per failed analyzer. The error must be a CompositeException, otherwise
            // translateErrorToInferences throws and no response is sent.
            inferences.addAll(AnalysisUtils.translateErrorToInferences(metrics, error));

            sendResponse(downstreamSubscriber, supportedResources, inferences);
        }

        @Override
        public void onNext(final ISubscription subscription,
                           final Pair<String, InferenceDetails> value) {
            inferences.add(value);
        }
    }
}
