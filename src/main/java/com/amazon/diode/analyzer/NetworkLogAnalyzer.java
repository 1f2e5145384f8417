/*
 * Asks an external bound service to analyze device logs and streams the inferences it writes back
 * into a content provider. `analyze` stores a start time, categories and a new analysis id in
 * instance fields. `provide`, `createRequestModel` and both inner classes read those fields later,
 * so `analyze` must run first. `provide` inserts the analysis row, watches its URI through
 * `AnalysisDatabaseObserver` on a dedicated `HandlerThread`, registers `ResponseReceiver` for
 * status broadcasts and binds the service. Its own thread then blocks in `handleIncomingResponses`
 * until a final status arrives. Afterwards everything is unregistered and the row deleted. A
 * placeholder inference is sent if none was delivered, and then the stream completes.
 */
package com.amazon.diode.analyzer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import b.a.a.a.a.LogAnalyzerService;
import b.a.a.a.a.ErrorModel;
import b.a.a.a.a.RequestModel;
import b.a.a.a.a.ResponseModel;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.configuration.ArcusConfiguration;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerRunStatus;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.diode.model.config.GlobalAnalysisConfig;
import com.amazon.diode.persistent.AnalysisContentProvider;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.ISubscription;
import com.amazon.reactive.PublisherImpl;
import com.amazon.reactive.ValueSubscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Analyzer that requests a network log analysis from the log manager service.
 */
public class NetworkLogAnalyzer extends DataProviderImpl<InferenceDetails>
        implements Analyzer {
    public static final String RESOURCE = "Network";
    public static final String VERSION = "v0.1";
    public static final String NAME = "NetworkLogAnalyzer";
    public static final String TAG = NetworkLogAnalyzer.class.getName();
    public static final AnalyzerInfo INFO = new AnalyzerInfo(
            NAME, VERSION, RESOURCE, "slow");

    public static final String START_TIME_ARG = "logStartTime";
    public static final String CATEGORIES_ARG = "logNetworkCategories";
    /**
     * Ten minutes, i.e. 600,000 ms; each `provide` first purges analyses created more than this
     * long before now.
     */
    public static final long DELETION_GRACE_PERIOD_MILLIS =
            TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
    /**
     * Used only when the arguments have no `CATEGORIES_ARG` entry; an empty list passed in is kept
     * as given, not replaced.
     */
    public static final Collection<String> DEFAULT_CATEGORIES =
            Collections.singletonList("NETWORK");

    public static final String LOG_MANAGER_PACKAGE =
            "com.amazon.device.loganalyzer";
    public static final String RESPONSE_ACTION =
            "com.amazon.device.loganalyzer.RESPONSE";
    /**
     * Explicit component that `provide` binds to; the request itself is sent from
     * `onServiceConnected`.
     */
    public static final ComponentName REQUEST_DESTINATION_COMPONENT =
            new ComponentName(
                    LOG_MANAGER_PACKAGE,
                    LOG_MANAGER_PACKAGE + ".api.AnalyzerService");
    /**
     * Extra keys read from status broadcasts in `responseFromIntent`; `STATUS` is also reused as a
     * key in failure metadata.
     */
    public static final String REQUEST_ID = "requestId";
    public static final String ERROR = "error";
    public static final String STATUS = "status";

    public final Context context;
    public final DiodeMetricsRecorder metrics;
    /**
     * Set by `analyze` and read later on other threads by the request builder, failure responses,
     * broadcast filtering and the observer. Calling `analyze` again replaces them for this
     * instance.
     */
    public String analysisId;
    public long startTime;
    public Collection<String> categories;
    /**
     * Atomic because both the observer's handler thread and the thread running `provide` set it;
     * `provide` reads it to decide whether a placeholder inference is needed.
     */
    public final AtomicBoolean didSendInference = new AtomicBoolean(false);

    public NetworkLogAnalyzer(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
        metrics = new DiodeMetricsRecorder(context, getInfo());
    }

    /**
     * One random id serves as the request id, the content-provider key and the filter for incoming
     * broadcasts.
     */
    private String createAnalysisId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds a synthetic response with status FAILED and the current `analysisId`. Local errors
     * therefore take the same path as service failures: FAILED falls into the default branch of
     * `handleIncomingResponses`.
     */
    private ResponseModel createFailureResponse(final String message) {
        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }
        final ErrorModel errorModel = new ErrorModel();
        errorModel.code = "INTERNAL";
        errorModel.message = message;
        ResponseModel response = new ResponseModel();
        response.status = "FAILED";
        response.requestId = analysisId;
        response.errors = Collections.singletonList(errorModel);
        return response;
    }

    /**
     * Categories are copied into a new list. `resultUri` tells the service where to write
     * inferences, and it is the same URI the observer watches.
     */
    private RequestModel createRequestModel() {
        final RequestModel request = new RequestModel();
        request.version = "1.0.0";
        request.categories = new ArrayList<>(categories);
        request.startTime = startTime;
        request.source = "ANDROID_CONTENT_PROVIDER";
        request.analysisId = analysisId;
        Uri uri = AnalysisContentProvider.getUriForAnalysis(analysisId);
        request.resultUri = uri.toString();
        return request;
    }

    /**
     * For example, with now at 1,000,000,000 ms the cutoff is 999,400,000 ms, and only analyses
     * older than that are removed.
     */
    private void deleteOldAnalyses() {
        final long olderThan = System.currentTimeMillis()
                - DELETION_GRACE_PERIOD_MILLIS;
        int count = AnalysisContentProvider
                .deleteOldAnalyses(context, olderThan);
        Log.i(TAG, "Deleted " + count + " old analyses");
        metrics.recordCount(TAG, "DeletedOldAnalyses", count);
    }

    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public AnalyzerInfo getInfo() {
                return INFO;
            }

            @Override
            public Analyzer create(final Context context) {
                return new NetworkLogAnalyzer(context);
            }
        };
    }

    /**
     * Intermediate statuses (ACCEPTED, INPROGRESS, READYTOCONSUME) keep polling, and each poll
     * restarts the 90-second wait. COMPLETED exits without emitting anything, because the
     * inferences arrive through the observer. Any other status, including synthetic FAILED
     * responses from timeouts or disconnects, emits a failure inference and exits. Cancellation is
     * checked before each poll.
     */
    private void handleIncomingResponses(
            final ISubscriber<InferenceDetails> subscriber,
            final ResponseReceiver responseReceiver) {
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }
        if (responseReceiver == null) {
            throw new IllegalArgumentException("responseReceiver is null");
        }

        keepHandlingResponses:
        while (!getSubscription().isCancelled()) {
            final ResponseModel response = responseReceiver.pollNextResponse();
            switch (response.status) {
                case "ACCEPTED":
                case "INPROGRESS":
                case "READYTOCONSUME":
                    continue;
                case "COMPLETED":
                    break keepHandlingResponses;
                default:
                    Log.e(TAG, "Log manager analysis failed");
                    sendFailureInference(subscriber, response);
                    break keepHandlingResponses;
            }
        }
    }

    /**
     * An explicit start time uses the first list element parsed as a long; a non-numeric value
     * throws `NumberFormatException`. Otherwise the default offset is one day, 86,400,000 ms,
     * replaced by the cached config value if it is delivered. The AtomicLong lets the anonymous
     * subscriber write that value back. Example: with now at 100,000,000,000 ms and the default
     * offset, the result is 99,913,600,000.
     */
    private long pickStartTime(final Map<String, List<String>> arguments) {
        if (arguments == null) {
            throw new IllegalArgumentException("arguments is null");
        }

        final List<String> startTimeStrings = arguments.get(START_TIME_ARG);

        if (startTimeStrings != null && !startTimeStrings.isEmpty()) {
            return Long.parseLong(startTimeStrings.get(0));
        }

        final AtomicLong offset = new AtomicLong(TimeUnit.DAYS.toMillis(1));

        ArcusConfiguration arcusConfiguration = new ArcusConfiguration(context);
        arcusConfiguration.getCachedConfiguration().subscribe(new ValueSubscriber<JSONObject>() {
            @Override
            @SneakyThrows
            public void onNext(ISubscription subscription, JSONObject value) {
                GlobalAnalysisConfig globalAnalysisConfig = GlobalAnalysisConfig.fromJson(value.getJSONObject
                        ("globalAnalysisConfig").toString());
                offset.set(globalAnalysisConfig.getLogAnalysisStartTimeOffset());
            }
        });

        // Reads whatever offset holds once `subscribe` has returned.
        return System.currentTimeMillis() - offset.get();
    }

    /**
     * Sends a successful placeholder coded ANALYZER_NOT_RUN, so a run that produced no inference
     * still delivers one value before completion.
     */
    private void sendEmptyInference(
            final ISubscriber<InferenceDetails> subscriber) {
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }
        InferenceDetails inferenceDetails = InferenceDetails.builder()
                .code("ANALYZER_NOT_RUN")
                .status(AnalyzerRunStatus.SUCCESS)
                .severity(Severity.INFO)
                .timestamp(System.currentTimeMillis())
                .build();
        subscriber.onNext(getSubscription(), inferenceDetails);
        metrics.recordValue(inferenceDetails);
        didSendInference.set(true);
    }

    @SneakyThrows
    private void sendFailureInference(
            final ISubscriber<InferenceDetails> subscriber,
            final ResponseModel responseModel) {
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }
        if (responseModel == null) {
            throw new IllegalArgumentException("responseModel is null");
        }
        final JSONArray errorsJson = new JSONArray();
        if (responseModel.errors != null) {
            for (final ErrorModel errorModel : responseModel.errors) {
                final JSONObject errorJson = new JSONObject();
                errorJson.put("code", errorModel.code);
                errorJson.put("message", errorModel.message);
                errorsJson.put(errorJson);
            }
        }
        final JSONObject metadataJson = new JSONObject();
        metadataJson.put("errors", errorsJson);
        metadataJson.put(STATUS, responseModel.status);
        InferenceDetails inferenceDetails = InferenceDetails.builder()
                .code("ANALYSIS_ERROR")
                .metadata(metadataJson.toString())
                .status(AnalyzerRunStatus.FAILURE)
                .severity(Severity.INFO)
                .timestamp(System.currentTimeMillis())
                .build();
        subscriber.onNext(getSubscription(), inferenceDetails);
        metrics.recordValue(inferenceDetails);
        didSendInference.set(true);
    }

    /**
     * Only validates and records state for the later `provide`; no service work happens until a
     * subscriber arrives.
     */
    @Override
    public IPublisher<InferenceDetails> analyze(
            final AnalyzerTriggerType analyzerTriggerType,
            final Map<String, List<String>> arguments) {
        if (analyzerTriggerType == null) {
            throw new IllegalArgumentException("analyzerTriggerType is null");
        }
        if (arguments == null) {
            throw new IllegalArgumentException("arguments is null");
        }
        startTime = pickStartTime(arguments);
        final List<String> arg = arguments.get(CATEGORIES_ARG);
        if (arg != null) {
            categories = arg;
        } else {
            categories = DEFAULT_CATEGORIES;
        }
        analysisId = createAnalysisId();
        return new PublisherImpl<InferenceDetails>().withProvider(this);
    }

    @Override
    public AnalyzerInfo getInfo() {
        // Returns a new object each call with the same values as `INFO`; the constructor uses it
        // to set up the metrics recorder.
        return new AnalyzerInfo(NAME, VERSION, RESOURCE, "slow");
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Old rows are purged and this analysis's row inserted before anything is registered, so the
     * service has a target URI when it writes.
     */
    @Override
    @SneakyThrows
    public void provide(final ISubscriber<InferenceDetails> subscriber) {
        deleteOldAnalyses();
        AnalysisContentProvider.insertAnalysis(context, analysisId);
        // A separate looper lets `onChange` run while this thread blocks waiting for status
        // responses.
        final HandlerThread handlerThread =
                new HandlerThread(String.format(
                        "LogManagerObserver(analysis=%s)", analysisId));
        handlerThread.start();
        final ResponseReceiver responseReceiver = new ResponseReceiver();
        // Registered before binding, so status broadcasts sent after the request cannot be missed.
        context.registerReceiver(responseReceiver,
                new IntentFilter(RESPONSE_ACTION));
        final Handler handler =
                new Handler(handlerThread.getLooper());
        final AnalysisDatabaseObserver observer =
                new AnalysisDatabaseObserver(handler, subscriber, didSendInference);
        try {
            // Descendant notifications are off, so only changes reported for this exact analysis
            // URI wake the observer.
            context.getContentResolver().registerContentObserver(
                    AnalysisContentProvider.getUriForAnalysis(analysisId),
                    false,
                    observer);
            final Intent requestIntent = new Intent()
                    .setPackage(LOG_MANAGER_PACKAGE)
                    .setComponent(REQUEST_DESTINATION_COMPONENT);
            // A true result only means a connection is pending; the request goes out in
            // `onServiceConnected`, and this thread waits on the queue.
            if (context.bindService(requestIntent, responseReceiver,
                    Context.BIND_AUTO_CREATE)) {
                handleIncomingResponses(subscriber,
                        responseReceiver);
            } else {
                // When binding fails no response will ever be queued, so a synthetic failure
                // inference is sent directly instead of polling.
                sendFailureInference(subscriber,
                        createFailureResponse("Failed to request"));
            }
        } finally {
            // Runs even if waiting throws (for example an interrupted poll), so the binding,
            // observer and receiver are always released. `quitSafely` still lets already queued
            // observer messages run.
            context.unbindService(responseReceiver);
            context.getContentResolver().unregisterContentObserver(
                    observer);
            context.unregisterReceiver(responseReceiver);
            handlerThread.quitSafely();
        }
        // Changes already queued on the observer's thread are delivered before the analysis is
        // deleted and completed.
        handlerThread.join();
        // Deleted only after the join, so the observer thread is no longer reading this analysis's
        // rows.
        AnalysisContentProvider.deleteAnalysis(context, analysisId);
        if (!didSendInference.get()) {
            sendEmptyInference(subscriber);
        }
        subscriber.onCompleted();
        metrics.recordCompletion();
    }

    /**
     * On every change, forwards all stored inferences for the current analysis and then deletes
     * the ids it forwarded, so a later change does not resend them. Runs on the handler thread
     * passed to `super`.
     */
    public final class AnalysisDatabaseObserver
            extends ContentObserver {
        public final ISubscriber<InferenceDetails> subscriber;
        public final AtomicBoolean didSendInference;

        public AnalysisDatabaseObserver(
                final Handler handler,
                final ISubscriber<InferenceDetails> subscriber,
                final AtomicBoolean didSendInference) {
            super(handler);
            if (handler == null) {
                throw new IllegalArgumentException("handler is null");
            }
            if (subscriber == null) {
                throw new IllegalArgumentException("subscriber is null");
            }
            this.subscriber = subscriber;
            this.didSendInference = didSendInference;
        }

        @Override
        public void onChange(final boolean selfChange) {
            // The single-argument form delegates so both callback variants share one path.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            // After cancellation nothing is forwarded; any remaining rows are removed later when
            // `provide` deletes the analysis.
            if (getSubscription().isCancelled()) {
                return;
            }
            final List<String> ids = new ArrayList<>();
            for (final Pair<Integer, InferenceDetails> inference : AnalysisContentProvider.queryInferences(context, analysisId)) {
                subscriber.onNext(getSubscription(), inference.second);
                metrics.recordValue(inference.second);
                didSendInference.set(true);
                ids.add(String.valueOf(inference.first));
            }
            if (!ids.isEmpty()) {
                AnalysisContentProvider
                        .deleteInferences(context, analysisId, ids);
            }
        }
    }

    /**
     * Acts as both broadcast receiver and service connection, and funnels every outcome into one
     * bounded queue. Those outcomes are the direct reply to the request, status broadcasts, remote
     * errors and disconnects. `pollNextResponse` on the `provide` thread is the only consumer.
     */
    public final class ResponseReceiver extends BroadcastReceiver
            implements ServiceConnection {
        /**
         * `ArrayBlockingQueue.add` throws `IllegalStateException` once five responses are waiting
         * instead of blocking the producer.
         */
        public static final int CAPACITY = 5;
        public static final long TIMEOUT_SECONDS = 90;
        public final ArrayBlockingQueue<ResponseModel> responseQueue =
                new ArrayBlockingQueue<>(CAPACITY);

        /**
         * A missing status or request id throws `NullPointerException`, which `onReceive` turns
         * into a failure response; a missing error list is left null.
         */
        private ResponseModel responseFromIntent(final Intent intent) {
            if (intent == null) {
                throw new IllegalArgumentException("intent is null");
            }
            final ResponseModel response = new ResponseModel();
            response.status = Objects.requireNonNull(intent
                    .getStringExtra(STATUS));
            response.requestId = Objects
                    .requireNonNull(intent.getStringExtra(REQUEST_ID));
            response.errors = intent.getParcelableArrayListExtra(ERROR);
            return response;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final ResponseModel response = responseFromIntent(intent);
                // The action filter is global, so broadcasts carrying a different analysis id are
                // dropped here.
                if (!Objects.equals(analysisId, response.requestId)) {
                    return;
                }
                responseQueue.add(response);
            } catch (final Exception e) {
                // A malformed broadcast becomes a FAILED response, which ends the waiting loop
                // with a failure inference.
                Log.e(TAG, "Error receiving response from log manager", e);
                responseQueue.add(createFailureResponse(e.getMessage()));
            }
        }

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            // The request is sent synchronously here, and the service's immediate reply is queued
            // as the first status.
            LogAnalyzerService analyzerService = LogAnalyzerService.Stub
                    .asInterface(service);
            final ResponseModel response;
            try {
                response = ((LogAnalyzerService.Stub.Proxy) analyzerService)
                        .process(createRequestModel());
            } catch (final RemoteException e) {
                Log.w(TAG, e);
                // A remote failure is queued as FAILED so the waiting loop ends instead of timing
                // out after 90 seconds.
                responseQueue.add(createFailureResponse(e.getMessage()));
                return;
            }
            responseQueue.add(response);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // A lost connection queues FAILED, which ends the loop if it is still waiting.
            responseQueue.add(createFailureResponse("Service disconnected"));
        }

        /**
         * Waits up to 90 seconds; on timeout it returns a synthetic FAILED response. An interrupt
         * restores the thread's flag and rethrows unchecked, so `provide` reaches its cleanup
         * block.
         */
        public ResponseModel pollNextResponse() {
            ResponseModel response;
            try {
                response = responseQueue.poll(TIMEOUT_SECONDS,
                        TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            if (response == null) {
                response = createFailureResponse(
                        "Timed out waiting for log manager response");
                Log.w(TAG, "Timed out waiting for log manager response");
            }
            return response;
        }
    }
}
