/*
 * Builds one informational inference that describes the app and system versions, and publishes it
 * to a subscriber. analyze stores the trigger type and returns a publisher that uses this object
 * as its provider. provide then builds the inference through getInference and getMetadata, which
 * put the package versionName, two OS build fields and the stored trigger type into a JSON string.
 * The analysisTriggerType field is the only mutable state shared by analyze and provide. Each
 * result, whether a value with completion or a JSON error, is also reported to a metrics recorder
 * created fresh for each provide call.
 */
package com.amazon.diode.analyzer;

import amazon.os.Build;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazon.diode.api.Analyzer;
import com.amazon.diode.api.AnalyzerFactory;
import com.amazon.diode.api.AnalyzerInfo;
import com.amazon.diode.metrics.DiodeMetricsRecorder;
import com.amazon.diode.model.AnalyzerTriggerType;
import com.amazon.diode.model.InferenceDetails;
import com.amazon.diode.model.Severity;
import com.amazon.reactive.DataProviderImpl;
import com.amazon.reactive.IPublisher;
import com.amazon.reactive.ISubscriber;
import com.amazon.reactive.PublisherImpl;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SystemInfoAnalyzer provides contextual information about the system of operation.
 */
public class SystemInfoAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String TAG = SystemInfoAnalyzer.class.getName();

    /**
     * Analyzer version string of the form vX.Y, where X is the
     * major version and Y is the minor version.
     */
    public static final String VERSION = "v0.1";

    public static final String NAME = "SystemInfoAnalyzer";
    public static final String RESOURCE = "SystemInfo";

    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);

    public final Context context;
    /**
     * Written by analyze and read in getMetadata; while it is still null, org.json drops the
     * analysisType key instead of storing a null.
     */
    public AnalyzerTriggerType analysisTriggerType;

    /**
     * Provide an instance of {@link AnalyzerFactory}.
     * @return a factory creating this analyzer
     */
    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(final Context context) {
                // Each create call returns a separate analyzer, so the stored trigger type is
                // never shared between instances made by the factory.
                return new SystemInfoAnalyzer(context);
            }

            @Override
            public AnalyzerInfo getInfo() {
                return INFO;
            }
        };
    }


    /**
     * Construct the Analyzer.
     * @param context Caller application's context reference
     */
    public SystemInfoAnalyzer(final Context context) {
        // Rejected here because getApkVersion and the metrics recorder in provide both use the
        // context later.
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
    }

    private InferenceDetails getInference() throws JSONException {
        JSONObject object = new JSONObject();
        getMetadata(object);
        // The code is fixed and the severity is always INFO, so consumers tell these inferences
        // apart only by timestamp and metadata.
        return InferenceDetails.builder().code("SYSTEM_INFO")
                .timestamp(System.currentTimeMillis())
                .metadata(object.toString())
                .severity(Severity.INFO)
                .build();
    }

    private void getMetadata(final JSONObject metadata) throws JSONException {
        if (null == metadata) {
            throw new IllegalArgumentException("metadata is null");
        }
        metadata.put("APK", getApkVersion());
        metadata.put("OS", getOsVersion());
        metadata.put("OS_RELEASE", getOsRelease());
        metadata.put("analysisType", analysisTriggerType);
    }

    @Override
    public IPublisher<InferenceDetails> analyze(AnalyzerTriggerType type, Map<String, List<String>> additionalArguments) {
        // Stored before the publisher is built so that provide can put it into the metadata;
        // additionalArguments is ignored.
        analysisTriggerType = type;
        return (new PublisherImpl<InferenceDetails>()).withProvider(this);
    }

    public String getApkVersion() {
        try {
            // Flags 0 asks for no extra package data; only versionName is used, and a null
            // versionName means the APK key is left out.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives "UNKNOWN" instead of failing the whole inference.
            return "UNKNOWN";
        }
    }

    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getOsRelease() {
        return Build.VERSION.INCREMENTAL;
    }

    public String getOsVersion() {
        return Build.VERSION.FIREOS;
    }

    @Override
    public void provide(ISubscriber<InferenceDetails> subscriber) {
        final DiodeMetricsRecorder metricsRecorder = new DiodeMetricsRecorder(context, getInfo());
        try {
            final InferenceDetails inference = getInference();
            // The value is emitted and recorded before completion is signalled, so on success a
            // subscriber sees one onNext followed by onCompleted.
            subscriber.onNext(getSubscription(), inference);
            metricsRecorder.recordValue(inference);
            subscriber.onCompleted();
            metricsRecorder.recordCompletion();
        } catch (JSONException e) {
            Log.e(TAG, "Error composing inference metadata", e);
            // The subscriber gets the JSON error wrapped in a RuntimeException, while the recorder
            // gets the original exception. Only JSONException is caught here; other exceptions
            // propagate out of provide.
            subscriber.onError(new RuntimeException("Error creating inference metadata", e));
            metricsRecorder.recordError(e);
        }
    }
}
