/*
 * Asks the OTA controller for pending app and OS updates and reduces the answer to one inference:
 * OS_UPDATE_PENDING, APP_UPDATE_PENDING or SOFTWARE_UP_TO_DATE. provide calls getInference, emits
 * its result and records metrics. getInference opens an OTAController on each call and closes it
 * in a finally block whatever the outcome. OTAUnavailableException reaches the subscriber as it
 * is, while any other Throwable is first wrapped in a RuntimeException.
 */
package com.amazon.diode.analyzer;

import amazon.os.Build;

import android.content.Context;
import android.util.Log;

import com.amazon.dcp.ota.OTAController;
import com.amazon.dcp.ota.OTAUnavailableException;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateCheckReason;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateType;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

/**
 * An {@link Analyzer} that retrieves a list of pending software updates {@link Update} to assess the
 * software version on a device.
 */
public class SoftwareUpdateAnalyzer extends DataProviderImpl<InferenceDetails> implements Analyzer {
    public static final String TAG = SoftwareUpdateAnalyzer.class.getName();

    public static final String VERSION = "v0.1";
    public static final String NAME = "SoftwareUpdateAnalyzer";
    public static final String RESOURCE = "SystemInfo";
    /**
     * Shared by the factory, getInfo and the metrics recorder built in provide.
     */
    @NonNull
    public static final AnalyzerInfo INFO = new AnalyzerInfo(NAME, VERSION, RESOURCE);
    public final @NonNull Context context;

    /**
     * Creates the analyzer within the given {@link Context}.
     * @param context holds reference to the application-specific {@link Context}
     */
    public SoftwareUpdateAnalyzer(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * A new anonymous factory per call; its getInfo needs no analyzer instance.
     */
    public static AnalyzerFactory getFactory() {
        return new AnalyzerFactory() {
            @Override
            public Analyzer create(final Context context) {
                return new SoftwareUpdateAnalyzer(context);
            }

            @Override
            public @NonNull AnalyzerInfo getInfo() {
                return SoftwareUpdateAnalyzer.INFO;
            }
        };
    }

    @NonNull
    @Override
    public IPublisher<InferenceDetails> analyze(final AnalyzerTriggerType analyzerTriggerType,
                                                final Map<String, List<String>> parameters) {
        // Parameters and trigger type are ignored; a new publisher is returned each time.
        return new PublisherImpl<InferenceDetails>().withProvider(this);
    }

    /**
     * Uses the {@link OTAController} to look for pending software updates. The result is summarized
     * in an {@link InferenceDetails}.
     */
    public InferenceDetails getInference() {
        // Built from the application context and closed in the finally block, so the controller
        // lives only for this one check.
        final OTAController otaController = new OTAController(context.getApplicationContext());
        try {
            List<UpdateManifest> pendingUpdates = new ArrayList<>();
            UpdateCheckReason reason = UpdateCheckReason.Unscheduled;
            // Both types are requested, yet the loop below still filters each update by type.
            UpdateType[] updateTypes = {UpdateType.App, UpdateType.OS};
            List<UpdateManifest> manifests = otaController.checkForUpdates(reason, updateTypes);

            boolean osUpdatesAvailable = false;
            boolean appUpdatesAvailable = false;

            for (UpdateManifest manifest : manifests) {
                // Every update in every manifest is examined, not just the first match.
                for (Update update : manifest.getUpdates()) {
                    if (update.getUpdateType() == UpdateType.OS || update.getUpdateType() == UpdateType.App) {
                        // A manifest is added once per matching update, so a manifest holding both
                        // an App and an OS update appears twice in pendingUpdates.
                        pendingUpdates.add(manifest);
                    } else {
                        // We only want to know about Apps and OS updates in this context.
                        continue;
                    }
                    // Only App and OS updates reach this point, so the else branch always means
                    // App.
                    if (update.getUpdateType().equals(UpdateType.OS)) {
                        osUpdatesAvailable = true;
                    } else {
                        appUpdatesAvailable = true;
                    }
                }
            }

            // Runs inside the try, so a failure while fetching reasons still closes the
            // controller; a manifest listed twice is queried twice.
            List<String> reasons = new ArrayList<>();
            for (UpdateManifest pendingManifest : pendingUpdates) {
                reasons.addAll(otaController.getReasonsNotToInstallUpdates(pendingManifest));
            }

            // WARNING covers both pending cases; only the up-to-date branch lowers it to INFO.
            Severity severity = Severity.WARNING;
            String code;

            // OS wins over App: with one App and one OS update the code is OS_UPDATE_PENDING at
            // WARNING, and with only App updates it is APP_UPDATE_PENDING.
            if (osUpdatesAvailable) {
                code = "OS_UPDATE_PENDING";
            } else if (appUpdatesAvailable) {
                code = "APP_UPDATE_PENDING";
            } else {
                code = "SOFTWARE_UP_TO_DATE";
                severity = Severity.INFO;
            }

            // No metadata is set here, only the code, the time and the severity.
            return InferenceDetails.builder()
                    .code(code)
                    .timestamp(System.currentTimeMillis())
                    .severity(severity)
                    .build();
        } finally {
            // Runs on return and on exception alike, so the exception still propagates to provide
            // after the close.
            otaController.close();
        }
    }

    @NonNull
    @Override
    public AnalyzerInfo getInfo() {
        return INFO;
    }

    /**
     * @return the OS release string for the device.
     */
    @NonNull
    public String getOsRelease() {
        // Read from the Build class imported at the top of this file, not android.os.Build.
        return Build.VERSION.INCREMENTAL;
    }

    @NonNull
    @Override
    public String getName() {
        return SoftwareUpdateAnalyzer.NAME;
    }

    @Override
    public void provide(@NonNull ISubscriber<InferenceDetails> subscriber) {
        // Created per run and tagged with this analyzer's INFO.
        final DiodeMetricsRecorder metricsRecorder = new DiodeMetricsRecorder(context, getInfo());

        try {
            final InferenceDetails inference = getInference();
            // The subscriber receives the value before it is recorded, and completion before it is
            // recorded.
            subscriber.onNext(getSubscription(), inference);
            metricsRecorder.recordValue(inference);
            subscriber.onCompleted();
            metricsRecorder.recordCompletion();
        } catch (OTAUnavailableException e) {
            Log.e(TAG, "OTA Unavailable");
            metricsRecorder.recordError(e);
            subscriber.onError(e);
        } catch (Throwable t) {
            final RuntimeException e = new RuntimeException(t);
            Log.e(TAG, "Error", t);
            metricsRecorder.recordError(e);
            subscriber.onError(e);
        }
    }
}
