/*
 * Reports whether the device can reach the internet, as a single inference per subscription.
 * `analyze` only wraps this instance as the provider of a new publisher, so nothing runs until a
 * subscriber triggers `provide`. `provide` reads the reachability state from the strategy built
 * once in the constructor. For the unreachable state it uses Wi-Fi and airplane-mode checks to
 * pick a more specific code. It then emits one `InferenceDetails`, completes, and records a metric
 * next to each subscriber callback.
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
import com.amazon.diode.networkAnalyzerUtils.ConnectivityStrategy;
import com.amazon.diode.networkAnalyzerUtils.ConnectivityStrategyFactory;
import com.amazon.diode.utils.ConnectionUtilities;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.util.List;
import java.util.Map;

public class NetworkAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {

    public static final String RESOURCE = "Network";
    public static final String VERSION = "v0.2";
    public static final String NAME = "OdtNetworkAnalyzer";
    public static final String TAG = NetworkAnalyzer.class.getName();
    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME,
            VERSION, RESOURCE);

    public final ConnectivityStrategy connectivityStrategy;
    public final Context context;


    /**
     * A null context is rejected up front because both the strategy built here and every later
     * `provide` call depend on it.
     */
    public NetworkAnalyzer(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
        this.connectivityStrategy = ConnectivityStrategyFactory
                .createConnectivityStrategyWithContext(context);

    }


    /**
     * The factory hands out the shared `INFO` without building an analyzer, and creates a fresh
     * `NetworkAnalyzer` for each context it is given.
     */
    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public AnalyzerInfo getInfo() {
                return INFO;
            }

            @Override
            public Analyzer create(final Context context) {
                return new NetworkAnalyzer(context);
            }
        };
    }

    /**
     * Trigger type and arguments are ignored, so every call behaves the same and each subscription
     * runs a fresh reachability check in `provide`.
     */
    @Override
    public IPublisher<InferenceDetails> analyze(final AnalyzerTriggerType analyzerTriggerType,
                              final Map<String, List<String>> arguments) {
        return new PublisherImpl<InferenceDetails>().withProvider(this);
    }

    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    @Override
    public void provide(final ISubscriber<InferenceDetails> subscriber) {
        if (subscriber == null) {
            throw new IllegalArgumentException("subscriber is null");
        }
        final ConnectionUtilities connectionUtilities = new ConnectionUtilities(context);
        final DiodeMetricsRecorder metrics = new DiodeMetricsRecorder(context, getInfo());
        final String code;
        final Severity severity;

        switch (connectivityStrategy.getInternetReachabilityState()) {
            case CAPTIVEPORTAL_ENABLED:
                code = "CAPTIVEPORTAL_ENABLED";
                severity = Severity.WARNING;
                break;
            case INTERNET_NOT_REACHABLE:
                // The unreachable state is split three ways, all with MAJOR severity. Wi-Fi off
                // with airplane mode on gives AIRPLANE_MODE_SET. Wi-Fi off with airplane mode off
                // gives WIFI_DISABLED. Wi-Fi on gives AP_NOT_CONNECTED.
                if (!connectionUtilities.isWifiEnabled()) {
                    if (connectionUtilities.isAirplaneModeOn()) {
                        code = "INTERNET_NOT_REACHABLE_AIRPLANE_MODE_SET";
                    }
                    else {
                        code = "INTERNET_NOT_REACHABLE_WIFI_DISABLED";
                    }

                } else {
                    code = "INTERNET_NOT_REACHABLE_AP_NOT_CONNECTED";
                }
                severity = Severity.MAJOR;
                break;
            case INTERNET_REACHABLE:
                code = "INTERNET_REACHABLE";
                severity = Severity.INFO;
                break;
            // Any other state ends the run through `onError` and returns early, so this path emits
            // no value and no `onCompleted`.
            default: {
                Log.e(TAG, "Missing enum");
                Exception e = new RuntimeException("Unknown internet reachability state");
                subscriber.onError(e);
                metrics.recordError(e);
                return;
            }
        }

        InferenceDetails inferenceDetails = InferenceDetails.builder()
                .code(code)
                .timestamp(System.currentTimeMillis())
                .severity(severity)
                .build();
        // The value is delivered and recorded before completion, so the subscriber always sees
        // exactly one value ahead of `onCompleted` on this path.
        subscriber.onNext(getSubscription(), inferenceDetails);
        metrics.recordValue(inferenceDetails);
        subscriber.onCompleted();
        metrics.recordCompletion();
    }

    @Override
    public String getName() {
        return NAME;
    }

}
